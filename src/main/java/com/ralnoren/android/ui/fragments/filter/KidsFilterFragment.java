/*
 * Presents the KIDS filter page: the constructor fixes the inherited type field, and each resume
 * logs a screen view named after the kids menu string.
 */
package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.R;
import com.ralnoren.android.util.AnalyticsHelper;

public class KidsFilterFragment extends AbstractFilterFragment {

    public KidsFilterFragment() {
        super();
        type = FilterType.KIDS;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / " + this.getResources().getString(R.string.menu_kids));
    }
}
