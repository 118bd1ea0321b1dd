/*
 * Shows the movies filter page with two floating buttons that switch between the full list
 * (MOVIES) and the top list (MOVIES_TOP_LIST), with only the button leading to the other mode
 * visible. A click rewrites the inherited type field, requests a banner ad, reloads through
 * refreshData, retitles the action bar and logs a screen view. Because onCreateView always starts
 * in the all-movies look, onResume, which runs after it, re-syncs buttons and analytics from the
 * current type.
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

public class MoviesFilterFragment extends AbstractFilterFragment {

    private FloatingActionButton btnTopMode;
    private FloatingActionButton btnAllMode;

    public MoviesFilterFragment() {
        super();
        type = FilterType.MOVIES;
        layoutFile = R.layout.fragment_page_filter_movies;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // With no view there is nothing to wire, so null is passed on unchanged.
        if (v == null) {
            return null;
        }

        // The layout must hold both button ids; a missing one gives null and the listener call
        // fails.
        btnTopMode = (FloatingActionButton) v.findViewById(R.id.fab_movies_top_mode);
        btnTopMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The type changes before refreshData and the title update so both pick up the
                // top-list mode.
                type = FilterType.MOVIES_TOP_LIST;

                btnTopMode.setVisibility(View.GONE);
                btnAllMode.setVisibility(View.VISIBLE);

                adsFacade.requestBannerAd();
                refreshData();

                // Assumes the host is an AppCompatActivity; any other host makes this cast throw.
                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }

                AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / Top");
            }
        });

        btnAllMode = (FloatingActionButton) v.findViewById(R.id.fab_movies_all_mode);
        btnAllMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                type = FilterType.MOVIES;

                btnTopMode.setVisibility(View.VISIBLE);
                btnAllMode.setVisibility(View.GONE);

                adsFacade.requestBannerAd();
                refreshData();

                ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(UiHelper.getProgramTypeMenuString(getResources(), type));
                }
                AnalyticsHelper.trackScreenView(getActivity(), "Filter / Movies / All");
            }
        });

        // A new view always starts in all-movies mode; onResume corrects this when type is still
        // MOVIES_TOP_LIST, for example when the view is rebuilt after a top-list click.
        btnTopMode.setVisibility(View.VISIBLE);
        btnAllMode.setVisibility(View.GONE);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // These screen names match the ones logged by the click handlers, so a resumed page
        // reports the mode it shows.
        if (type == FilterType.MOVIES_TOP_LIST) {
            btnTopMode.setVisibility(View.GONE);
            btnAllMode.setVisibility(View.VISIBLE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Movies / Top");
        } else {
            btnTopMode.setVisibility(View.VISIBLE);
            btnAllMode.setVisibility(View.GONE);

            AnalyticsHelper.trackScreenView(this.getActivity(), "Filter / Movies / All");
        }
    }
}
