/*
 * Presents the DOCS filter page: the constructor fixes the inherited type field, and every resume
 * logs a screen view under the localized docs menu label.
 */
package com.ralnoren.android.ui.fragments.filter;

import com.ralnoren.android.R;
import com.ralnoren.android.util.AnalyticsHelper;

public class DocsFilterFragment extends AbstractFilterFragment {

    public DocsFilterFragment() {
        super();
        type = FilterType.DOCS;
    }

    @Override
    public void onResume() {
        super.onResume();

        AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / " + this.getResources().getString(R.string.menu_docs));
    }
}
