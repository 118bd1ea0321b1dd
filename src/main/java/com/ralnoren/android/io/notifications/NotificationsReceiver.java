/*
 * Turns each fired reminder alarm into a shown notification by reading the program id, title,
 * start time and channel back from the intent extras.
 */
package com.ralnoren.android.io.notifications;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the reminder alarms set by NotificationsHelper.addNotification and shows the
 * notification.
 */
public class NotificationsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Absent extras arrive as null strings and a time of 0.
        NotificationsHelper.displayNotification(context,
                intent.getStringExtra(NotificationsHelper.PARAM_PID),
                intent.getStringExtra(NotificationsHelper.PARAM_TITLE),
                intent.getLongExtra(NotificationsHelper.PARAM_TIME, 0),
                intent.getStringExtra(NotificationsHelper.PARAM_CHANNEL));
    }
}
