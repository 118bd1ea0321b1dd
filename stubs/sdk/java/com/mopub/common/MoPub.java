package com.mopub.common;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the MoPub ad SDK's entry point (com.mopub.common.MoPub), which no reachable
 * registry serves. Initialising it only records that it was done, so that the launch screen's
 * wait for the SDK ends; no ad network is contacted.
 */
public class MoPub {

    private static volatile boolean sdkInitialized;

    public static void initializeSdk(Context context) {
        // Set at once; the real SDK finishes initialising later.
        sdkInitialized = true;
        Log.i("MoPub", "SDK initialised (stand-in, no ads are served)");
    }

    public static boolean isSdkInitialized() {
        return sdkInitialized;
    }
}
