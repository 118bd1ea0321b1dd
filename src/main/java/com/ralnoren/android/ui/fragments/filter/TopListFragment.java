/*
 * Presents the movie top list as a page of its own by fixing type to MOVIES_TOP_LIST, the value
 * MoviesFilterFragment switches to in top mode.
 */
package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.R;
import com.ralnoren.android.util.AnalyticsHelper;

public class TopListFragment extends AbstractFilterFragment {

    public TopListFragment() {
        super();
        type = FilterType.MOVIES_TOP_LIST;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / " + this.getResources().getString(R.string.menu_movies_toplist));
    }
}
