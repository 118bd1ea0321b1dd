/*
 * Lists the follow states and builds one either from its name or from two flags.
 */
package com.ralnoren.android.api.model;

public enum FollowMode {
    NOT_FOLLOWED,
    ALL_OFF,
    ALL_ON,
    NEW_OFF,
    NEW_ON;

    /**
     * Matches the constant names case-insensitively; null or unmatched text falls back to
     * NOT_FOLLOWED.
     */
    public static FollowMode fromString(String string) {
        FollowMode mode = NOT_FOLLOWED;
        if (string != null) {
            if (string.equalsIgnoreCase(ALL_OFF.toString())) {
                mode = ALL_OFF;
            } else if (string.equalsIgnoreCase(ALL_ON.toString())) {
                mode = ALL_ON;
            } else if (string.equalsIgnoreCase(NEW_OFF.toString())) {
                mode = NEW_OFF;
            } else if (string.equalsIgnoreCase(NEW_ON.toString())) {
                mode = NEW_ON;
            }
        }
        return mode;
    }

    /**
     * automaticReminders picks the ON or OFF half and rerun picks ALL over NEW, e.g. rerun false
     * and automaticReminders true give NEW_ON; NOT_FOLLOWED is never returned.
     */
    public static FollowMode fromRerunAndAutomaticReminders(boolean rerun, boolean automaticReminders) {
        if (automaticReminders) {
            if (rerun) {
                return ALL_ON;
            }
            return NEW_ON;
        } else {
            if (rerun) {
                return ALL_OFF;
            }
            return NEW_OFF;
        }
    }
}
