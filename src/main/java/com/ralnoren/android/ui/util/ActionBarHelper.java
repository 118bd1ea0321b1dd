/*
 * Static helpers that set the title, subtitle, title visibility and background of a support
 * ActionBar, and they do nothing when the bar is null. The title visibility last chosen through
 * setActionBarShowTitle is kept in one static flag that every bar shares. setActionBarBackground
 * reads that flag to put the title visibility back after the background changes.
 */
package com.ralnoren.android.ui.util;

import android.graphics.drawable.Drawable;

import androidx.appcompat.app.ActionBar;

public class ActionBarHelper {
    /**
     * Holds the last value passed to setActionBarShowTitle for any bar. It starts false, so a
     * background change made before any title call leaves the title hidden.
     */
    private static boolean titleIsShown;

    public static void setActionBarTitle(ActionBar actionBar, Integer resId, String subtitle) {
        if (actionBar != null) {
            setActionBarShowTitle(actionBar, true);

            // A null, zero or negative id clears the title instead of looking up a resource.
            if (resId != null && resId > 0) {
                actionBar.setTitle(resId);
            } else {
                actionBar.setTitle(null);
            }

            actionBar.setSubtitle(subtitle);
        }
    }

    public static void setActionBarShowTitle(ActionBar actionBar, boolean showTitle) {
        if (actionBar != null) {
            ActionBarHelper.titleIsShown = showTitle;
            actionBar.setDisplayShowTitleEnabled(showTitle);
        }
    }

    public static void setActionBarBackground(ActionBar actionBar, Drawable drawable) {
    	
    	if (actionBar != null && drawable != null) {
            actionBar.setBackgroundDrawable(drawable);

            /*
             * Toggle the title visibility off and back to its current state.
             */
            actionBar.setDisplayShowTitleEnabled(!titleIsShown);
            actionBar.setDisplayShowTitleEnabled(titleIsShown);
        }
    }
}
