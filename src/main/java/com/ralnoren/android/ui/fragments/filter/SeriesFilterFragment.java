/*
 * Shows the series filter page, toggling between all series (SERIES) and only new ones
 * (SERIES_ONLY_NEW) with two floating buttons of which just one is visible. Each click stores the
 * new mode in the inherited type field, asks adsFacade for a banner, calls refreshData, sets the
 * action bar title from UiHelper and logs analytics. onCreateView wires the buttons and shows the
 * all-series state; onResume, which the lifecycle calls after it, then matches the buttons to
 * whatever type holds.
 */
package com.ralnoren.android.ui.fragments.filter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.ralnoren.android.R;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.util.AnalyticsHelper;

public class SeriesFilterFragment extends AbstractFilterFragment {

    private FloatingActionButton btnNewMode;
    private FloatingActionButton btnAllMode;

    public SeriesFilterFragment() {
        super();
        type = FilterType.SERIES;
        layoutFile = R.layout.fragment_page_filter_series;
    }

    @Override
    public void onResume() {
        super.onResume();

        // type outlives the view, so a page left in new-only mode is restored here instead of by
        // onCreateView.
        if (type == FilterType.SERIES_ONLY_NEW) {
            btnNewMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Series / New");
        } else {
            btnNewMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Series / All");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // No view means no buttons to find, so null is returned as is.
        if (v == null) {
            return null;
        }

        // Both series button ids must exist in the layout, or findViewById returns null and
        // setOnClickListener fails.
        btnNewMode = (FloatingActionButton) v.findViewById(R.id.fab_series_new_mode);
        btnNewMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting type first matters: refreshData and the title lookup below both read it.
                type = FilterType.SERIES_ONLY_NEW;

                btnNewMode.setVisibility(View.GONE);
                btnAllMode.setVisibility(View.VISIBLE);

                adsFacade.requestBannerAd();
                refreshData();

                // The cast requires an AppCompatActivity host; the title is skipped when that
                // activity has no support action bar.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }
                AnalyticsHelper.trackScreenView(SeriesFilterFragment.this.getActivity(), "Filter / Series / New");
            }
        });

        btnAllMode = (FloatingActionButton) v.findViewById(R.id.fab_series_all_mode);
        btnAllMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = FilterType.SERIES;

                btnNewMode.setVisibility(View.VISIBLE);
                btnAllMode.setVisibility(View.GONE);

                adsFacade.requestBannerAd();
                refreshData();

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }

                AnalyticsHelper.trackScreenView(SeriesFilterFragment.this.getActivity(), "Filter / Series / All");
            }
        });

        // Default look for a fresh view: the new-only button shows, meaning the list is in
        // all-series mode until onResume says otherwise.
        btnNewMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return v;
    }
}
