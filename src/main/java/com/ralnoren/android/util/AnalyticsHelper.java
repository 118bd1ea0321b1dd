/*
 * Sends analytics through Firebase Analytics. Both methods log a "view_item" event whose item
 * category and item name come from the arguments, then write a debug line through Logger. Screen
 * views always use the fixed category "screen".
 */
package com.ralnoren.android.util;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AnalyticsHelper {

    public static void trackScreenView(Activity context, String screenName) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "screen");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, screenName);
        FirebaseAnalytics.getInstance(context).logEvent("view_item", bundle);

        Logger.d("FirebaseAnalytics :: " + screenName);
    }

    public static void trackEvent(Context appContext, String category, String action,
                                  String label, Long value) {
        // A null category or action logs an error and sends nothing. The category is checked
        // first, so when both are null only the category error is logged.
        if (category == null) {
            Logger.e("Analytics Tracking :: Could not track null category", null);
            return;
        }

        if (action == null) {
            Logger.e("Analytics Tracking :: Could not track null action", null);
            return;
        }

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, action);
        FirebaseAnalytics.getInstance(appContext).logEvent("view_item", bundle);

        Logger.d("FirebaseAnalytics :: " + action);
    }
}
