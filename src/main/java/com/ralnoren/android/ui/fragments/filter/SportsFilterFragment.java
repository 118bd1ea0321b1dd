/*
 * Shows the sports filter page, switching between all sports (SPORTS) and only live events
 * (SPORTS_ONLY_LIVE) through a pair of floating buttons, one hidden whenever the other shows. A
 * click sets the inherited type field, requests a banner ad, calls refreshData, retitles the
 * action bar via UiHelper and logs a screen view. onCreateView starts every new view in the
 * all-sports state, and onResume, called afterwards, restores the live state when type already
 * holds SPORTS_ONLY_LIVE.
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

public class SportsFilterFragment extends AbstractFilterFragment {

    private FloatingActionButton btnLiveMode;
    private FloatingActionButton btnAllMode;

    public SportsFilterFragment() {
        super();
        type = FilterType.SPORTS;
        layoutFile = R.layout.fragment_page_filter_sports;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Without a view the buttons cannot be looked up, so null is handed back unchanged.
        if (v == null) {
            return null;
        }

        // The layout must contain both sports button ids; a missing id leaves null and the next
        // call fails.
        btnLiveMode = (FloatingActionButton) v.findViewById(R.id.fab_sports_live_mode);
        btnLiveMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is stored before refreshData and the title update so both work on the
                // live-only type.
                type = FilterType.SPORTS_ONLY_LIVE;

                btnLiveMode.setVisibility(View.GONE);
                btnAllMode.setVisibility(View.VISIBLE);

                adsFacade.requestBannerAd();
                refreshData();

                // Assumes the host is an AppCompatActivity, or this cast throws; a missing action
                // bar just leaves the title alone.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }

                AnalyticsHelper.trackScreenView(SportsFilterFragment.this.getActivity(), "Filter / Sports / Live");
            }
        });

        btnAllMode = (FloatingActionButton) v.findViewById(R.id.fab_sports_all_mode);
        btnAllMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = FilterType.SPORTS;

                btnLiveMode.setVisibility(View.VISIBLE);
                btnAllMode.setVisibility(View.GONE);

                adsFacade.requestBannerAd();
                refreshData();

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }
                AnalyticsHelper.trackScreenView(SportsFilterFragment.this.getActivity(), "Filter / Sports / All");
            }
        });

        // Fresh views show the live button, the all-sports state; onResume fixes this if the
        // previous mode was live-only.
        btnLiveMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Labels here match the click handlers, so returning to a live-only page logs the same
        // screen name as the click that opened it.
        if (type == FilterType.SPORTS_ONLY_LIVE) {
            btnLiveMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Sports / Live");
        } else {
            btnLiveMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Sports / All");
        }
    }
}
