package com.mopub.mobileads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

/**
 * Stand-in for the MoPub ad SDK's banner view (com.mopub.mobileads.MoPubView), which no reachable
 * registry serves. Layouts can hold it; no ad is served here, so it stays an empty plain view.
 */
public class MoPubView extends FrameLayout {

    private String adUnitId;

    public MoPubView(Context context) {
        super(context);
    }

    public MoPubView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void loadAd() {
        Log.i("MoPub", "Banner " + adUnitId + ": no ad served");
    }

    public void destroy() {
        removeAllViews();
    }
}
