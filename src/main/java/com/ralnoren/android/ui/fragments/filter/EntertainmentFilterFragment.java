/*
 * Presents the ENTERTAINMENT filter page; only the inherited type field set in the constructor
 * sets it apart.
 */
package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.R;
import com.ralnoren.android.util.AnalyticsHelper;

public class EntertainmentFilterFragment extends AbstractFilterFragment {

    public EntertainmentFilterFragment() {
        super();
        type = FilterType.ENTERTAINMENT;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The analytics label comes from a string resource, so its text follows the device locale.
        AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / " + this.getResources().getString(R.string.menu_entertainment));
    }
}
