/*
 * Presents the REALITY filter page; only the type differs, and onResume logs the screen view after
 * the base resume runs, using the localized reality menu label.
 */
package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.R;
import com.ralnoren.android.util.AnalyticsHelper;

public class RealityFilterFragment extends AbstractFilterFragment {

    public RealityFilterFragment() {
        super();
        type = FilterType.REALITY;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / " + this.getResources().getString(R.string.menu_reality));
    }
}
