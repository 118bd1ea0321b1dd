package com.ralnoren.android;

import android.app.Application;
import android.content.Context;

import com.mopub.common.MoPub;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.util.TimeHelper;

/**
 * Runs once per process, before any activity, receiver or service, so every entry point finds the
 * facades, the time formats and the ad SDK ready.
 */
public class GuideApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Each init gets the application context, which lives as long as the process rather than
        // one screen.
        Context context = getApplicationContext();
        ApiFacade.init(context);
        ApiUserFacade.init(context);
        TimeHelper.init(context);
        MoPub.initializeSdk(context);
    }
}
