package com.ralnoren.android.ads.mediation;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.mopub.mobileads.MoPubView;
import com.ralnoren.android.marketspecific.ads.MoPubKeys;

/**
 * Ads of one placement on one screen (the launch interstitial or a banner row), over the MoPub
 * SDK, plus the process-wide switch that turns all ads on or off.
 */
public class AdsFacade {

    public interface InterstitialListener {
        void interstitialLoaded();
        void interstitialClosed();
        void interstitialFailed();
    }

    /**
     * Process-wide, and read only by requestBannerAd. requestInterstitial loads and shows
     * regardless of it.
     */
    private static boolean adsAreEnabled = true;

    private final Activity activity;
    private final String adUnitId;
    private MoPubInterstitial interstitial;
    private MoPubView banner;

    public AdsFacade(Activity activity, AdSpaceType adSpaceType) {
        this.activity = activity;
        // MoPubKeys fills an entry for every AdSpaceType, so the lookup finds a unit id for each
        // placement.
        this.adUnitId = MoPubKeys.adSpaceIds.get(adSpaceType);
    }

    public static void setAdsAreEnabled(boolean enabled) {
        adsAreEnabled = enabled;
    }

    public static boolean areAdsEnabled() {
        return adsAreEnabled;
    }

    /**
     * Loads the interstitial and shows it as soon as it has loaded.
     */
    public void requestInterstitial(final InterstitialListener listener) {
        interstitial = new MoPubInterstitial(activity, adUnitId);
        interstitial.setInterstitialAdListener(new MoPubInterstitial.InterstitialAdListener() {
            @Override
            public void onInterstitialLoaded(MoPubInterstitial ad) {
                // The listener hears about the load before show() is called, so it can leave its
                // waiting state first.
                listener.interstitialLoaded();
                ad.show();
            }

            @Override
            public void onInterstitialFailed(MoPubInterstitial ad, MoPubErrorCode errorCode) {
                listener.interstitialFailed();
            }

            @Override
            public void onInterstitialDismissed(MoPubInterstitial ad) {
                listener.interstitialClosed();
            }
        });
        interstitial.load();
    }

    public void cancelInterstitialAd() {
        if (interstitial != null) {
            interstitial.destroy();
            // Nulled so that a second cancel, or the one inside onDestroy, does nothing.
            interstitial = null;
        }
    }

    /**
     * Puts the banner into the inline ad row (inflated from ad_panorama, a ViewGroup).
     */
    public void setup(View adRow) {
        // requestBannerAd does nothing until setup has run, because banner is still null.
        banner = new MoPubView(activity);
        banner.setAdUnitId(adUnitId);
        ((ViewGroup) adRow).addView(banner);
    }

    public void requestBannerAd() {
        requestBannerAd(false);
    }

    /**
     * Loads a new banner into the row given to setup; the SDK keeps no ad between loads, so a
     * forced refresh is the same request.
     */
    public void requestBannerAd(boolean forceRefresh) {
        // forceRefresh changes nothing here. A banner loads only after setup and while ads are
        // enabled.
        if (banner != null && adsAreEnabled) {
            banner.loadAd();
        }
    }

    public void onDestroy() {
        // After this, banner requests do nothing until setup runs again.
        cancelInterstitialAd();
        if (banner != null) {
            banner.destroy();
            banner = null;
        }
    }
}
