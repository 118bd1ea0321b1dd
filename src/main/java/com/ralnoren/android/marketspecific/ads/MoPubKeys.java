package com.ralnoren.android.marketspecific.ads;

import com.ralnoren.android.ads.mediation.AdSpaceType;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * The ad unit of each placement. The code holds no real unit ids, so each unit is named after its
 * placement.
 */
public class MoPubKeys {

    public static final Map<AdSpaceType, String> adSpaceIds = new EnumMap<>(AdSpaceType.class);

    static {
        // Every placement gets an entry. For example, LAUNCH_INTERSTITIAL becomes
        // "unit_launch_interstitial".
        for (AdSpaceType type : AdSpaceType.values()) {
            // Locale.ROOT keeps the lower-casing the same in every device language.
            adSpaceIds.put(type, "unit_" + type.name().toLowerCase(Locale.ROOT));
        }
    }
}
