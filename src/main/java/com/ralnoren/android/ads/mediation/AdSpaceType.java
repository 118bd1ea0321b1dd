package com.ralnoren.android.ads.mediation;

/**
 * The ad placements: one per screen that shows ads.
 */
public enum AdSpaceType {
    /**
     * MoPubKeys loops over values(), so a new constant gets its unit id without an entry there.
     */
    LAUNCH_INTERSTITIAL,
    FRONT_PAGE_ATF,
    CHANNEL_PAGE,
    PROGRAM,
    MOVIES,
    SPORTS,
    SERIES,
    REALITY,
    DOCS,
    ENTERTAINMENT,
    KIDS,
    OTHER
}
