package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * Stand-in for the MoPub ad SDK's full-screen ad (com.mopub.mobileads.MoPubInterstitial), which
 * no reachable registry serves. No ad is served here: every load ends in the listener's
 * onInterstitialFailed with NO_FILL, posted on the main looper as the SDK's callbacks are.
 */
public class MoPubInterstitial {

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);
        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);
        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }

    private final String adUnitId;
    private InterstitialAdListener listener;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        // The activity is ignored here.
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        Log.i("MoPub", "Interstitial " + adUnitId + ": no ad served");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onInterstitialFailed(MoPubInterstitial.this, MoPubErrorCode.NO_FILL);
                }
            }
        });
    }

    /**
     * Nothing was loaded, so there is nothing to show.
     */
    public boolean show() {
        return false;
    }

    public void destroy() {
        listener = null;
    }
}
