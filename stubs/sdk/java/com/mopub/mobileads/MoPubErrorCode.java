package com.mopub.mobileads;

/**
 * Stand-in for the MoPub ad SDK's error codes (com.mopub.mobileads.MoPubErrorCode): only the one
 * this stand-in reports, as no ad is served here.
 */
public enum MoPubErrorCode {
    NO_FILL
}
