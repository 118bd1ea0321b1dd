/*
 * Maps numeric program type codes 100 to 900, in steps of 100, and filter menu types to drawable,
 * color and string resources, and animates views open and closed by their height. The mapping
 * methods treat an unknown code differently: backgrounds fall back to the 100 drawable, bar colors
 * to transparent, progress colors to the series color, and type strings to empty text. expand and
 * collapse each start a height animation that requests layout on every frame. expand ends by
 * switching the view to wrap_content, and collapse ends by setting it to GONE.
 */
package com.ralnoren.android.ui.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.ralnoren.android.R;
import com.ralnoren.android.ui.fragments.filter.AbstractFilterFragment;

public class UiHelper {
	/**
	 * The factor to which the size of the AM/PM text is reduced
	 */
	public static final float AMPMSIZEFACTOR = 1.35f;
	/**
	 * The factor by which the AM/PM text is elevated (superscript)
	 */
	public static final float AMPMSUPERFACTOR = .22f;

	/**
	 * ProgramHelper caches this result per type, so a changed mapping only affects types not yet
	 * cached in the running process.
	 */
	public static int getProgramTypeBackground(int programType) {
        switch (programType) {
            case 100:
                return R.drawable.bg_100;
            case 200:
                return R.drawable.bg_200;
            case 300:
                return R.drawable.bg_300;
            case 400:
                return R.drawable.bg_400;
            case 500:
                return R.drawable.bg_500;
            case 600:
                return R.drawable.bg_600;
            case 700:
                return R.drawable.bg_700;
            case 800:
                return R.drawable.bg_800;
            case 900:
                return R.drawable.bg_900;
            default:
                // Unknown codes, including 0 or negative ones, reuse the 100 background instead of
                // failing.
                return R.drawable.bg_100;
        }
    }

    /**
     * Returns a color resource id, not a color value, so callers still resolve it through
     * Resources.
     */
    public static int getProgramTypeColor(int programType) {
        switch (programType) {
            case 100:
                return R.color.bar_movies;
            case 200:
                return R.color.bar_sports;
            case 300:
                return R.color.bar_series;
            case 400:
                return R.color.bar_reality;
            case 500:
                return R.color.bar_docs;
            case 600:
                return R.color.bar_entertainment;
            case 700:
                return R.color.bar_kids;
            case 800:
                return R.color.bar_adult;
            case 900:
                return R.color.bar_other;
            default:
                // Unknown codes get the platform's transparent color, so no bar color shows.
                return android.R.color.transparent;
        }
    }
    
    public static int getProgramTypeColorLight(int programType) {
        switch (programType) {
            case 100:
                return R.color.bar_light_movies;
            case 200:
                return R.color.bar_light_sports;
            case 300:
                return R.color.bar_light_series;
            case 400:
                return R.color.bar_light_reality;
            case 500:
                return R.color.bar_light_docs;
            case 600:
                return R.color.bar_light_entertainment;
            case 700:
                return R.color.bar_light_kids;
            case 800:
                return R.color.bar_light_adult;
            case 900:
                return R.color.bar_light_other;
            default:
                return android.R.color.transparent;
        }
    }

    /**
     * Code 300 has no case here, so it falls to progress_series like any unknown code.
     */
    public static int getProgramProgressBackgroundColor(int type) {
        switch (type) {
            case 100:
                return R.color.progress_movies;
            case 200:
                return R.color.progress_sports;
            case 400:
                return R.color.progress_reality;
            case 500:
                return R.color.progress_docs;
            case 600:
                return R.color.progress_entertainment;
            case 700:
                return R.color.progress_kids;
            case 800:
                return R.color.progress_adult;
            case 900:
                return R.color.progress_other;
            default:
                return R.color.progress_series;
        }
    }

    public static String getProgramTypeString(Resources resources, int type) {
        switch (type) {
            case 100:
                return resources.getString(R.string.format_100);
            case 200:
                return resources.getString(R.string.format_200);
            case 300:
                return resources.getString(R.string.format_300);
            case 400:
                return resources.getString(R.string.format_400);
            case 500:
                return resources.getString(R.string.format_500);
            case 600:
                return resources.getString(R.string.format_600);
            case 700:
                return resources.getString(R.string.format_700);
            case 800:
                return resources.getString(R.string.format_800);
            case 900:
                return resources.getString(R.string.format_900);
            default:
                // Unknown codes give an empty string, never null.
                return "";
        }
    }

    public static String getProgramTypeMenuString(Resources resources,
                                                  AbstractFilterFragment.FilterType type) {
        // Switching on a null enum throws NullPointerException. Enum values without a case return
        // an empty string.
        switch (type) {
            case MOVIES:
                return resources.getString(R.string.menu_movies);
            case SPORTS:
                return resources.getString(R.string.menu_sports);
            case SERIES:
                return resources.getString(R.string.menu_series);
            case REALITY:
                return resources.getString(R.string.menu_reality);
            case DOCS:
                return resources.getString(R.string.menu_docs);
            case ENTERTAINMENT:
                return resources.getString(R.string.menu_entertainment);
            case KIDS:
                return resources.getString(R.string.menu_kids);
            case ADULT:
                return resources.getString(R.string.menu_adult);
            case OTHER:
                return resources.getString(R.string.menu_other);
            case SERIES_ONLY_NEW:
                return resources.getString(R.string.menu_series_new);
            case MOVIES_TOP_LIST:
                return resources.getString(R.string.menu_movies_toplist);
            case SPORTS_ONLY_LIVE:
                return resources.getString(R.string.menu_sports_live);
            default:
                return "";
        }
    }
    
    // region Animation
    public static void expand(final View v, final int duration) {
		// Measuring at the parent's width with no height limit gives the natural height the view
		// will grow to.
		v.measure(
            View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

		// The view must have a View parent that has already been laid out, because before layout
		// the parent width is 0 and the view is measured at that width.
		final int targetHeight = v.getMeasuredHeight();

		// The view is shrunk to 1 pixel before it is made visible, so it grows from almost nothing
		// instead of showing at full size first.
		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);

		Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Height grows linearly with interpolated time, so a 200 px target is 100 px
                // halfway. The last frame restores wrap_content so later content changes can still
                // resize the view.
                v.getLayoutParams().height = interpolatedTime == 1
                    ? ViewGroup.LayoutParams.WRAP_CONTENT
                    : (int) (targetHeight * interpolatedTime);

                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                // Reports that the animation changes the view's bounds, matching the height
                // changes made each frame.
                return true;
            }
		};

		// Duration is in milliseconds and does not depend on the target height.
		a.setDuration(duration);

		v.startAnimation(a);
    }

    public static void collapse(final View v) {
    	// A view that is already hidden is left alone, so no animation runs from a stale height.
    	if (v.getVisibility() == View.GONE) {
    		return;
    	}

        // Uses the last measured height, so the view should already have been laid out. An
        // unmeasured view reports 0 and collapses with no visible shrinking.
        final int initialHeight = v.getMeasuredHeight();

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The last frame hides the view instead of setting height 0. Its layout height
                // keeps the last value set in the loop, and expand later overwrites it.
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    ViewGroup.LayoutParams layoutParams = v.getLayoutParams();

                    // A 300 px view is 150 px at half time. The height never goes below 0, because
                    // the product is at most initialHeight before truncation.
                    layoutParams.height = initialHeight - (int) (initialHeight * interpolatedTime);

                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        a.setDuration((int) (initialHeight / v.getContext().getResources().getDisplayMetrics().density));

        // With the duration set above, 300 px at density 2.0 is 150 dp and so takes 150 ms. A
        // height under 1 dp gives a duration of 0 ms.
        v.startAnimation(a);
    }    
}
