/*
 * Lists the series a user follows and opens a series page when a row is tapped. The list is
 * fetched from the user API on every resume and whenever the right menu opens. refreshData shows
 * the loading view and requests the list. Both the success and the error callback store the result
 * in followedSeries (null on error), set didTryToDownload and call updateUI, which refills the
 * adapter and chooses the content or error view. The adapter inflates rows with a view-holder tag
 * and colours each row by whether and when the next episode airs.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.ModelHelper;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.Follows;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.ui.util.ProgramHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.List;

/**
 * Fragment that shows a list of the series that a user follows
 */
public class UserFollowedSeriesFragment extends AbstractListViewFragment<ListView, UserFollowedSeriesFragment.FollowedSeriesDataAdapter> {

    /**
     * Last list received from the API; it is null before any response and after an error, and
     * updateUI shows the error view in that case.
     */
    private List<Follows> followedSeries;


    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        View view = super.onCreateView(pInflater, pContainer, pSavedInstanceState, R.layout.fragment_user_followed_series);
        setDataAdapter(new FollowedSeriesDataAdapter(getActivity().getApplicationContext()));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The item is read back from the list view's adapter; a null item makes the tap do
                // nothing.
                Follows followedSerie = (Follows) parent.getItemAtPosition(position);

                if (followedSerie != null) {
                    SeriesPageFragment seriesPage = new SeriesPageFragment();

                    Bundle bundle = new Bundle();
                    bundle.putLong(SeriesPageFragment.SERIES_ID, followedSerie.seriesId);

                    seriesPage.initWithBundle(bundle);

                    // When the listener reports this series page as already on top, only
                    // openRightNavigationDrawer(false) is called, so a second copy of the same
                    // page is not pushed.
                    if (getOnFragmentChangeListener().isFragmentOnTop(seriesPage)) {
                        getOnFragmentChangeListener().openRightNavigationDrawer(false);
                    } else {
                        getOnFragmentChangeListener().pushFragmentAfterCloseAnimation(seriesPage);
                    }
                }

            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The list is re-fetched each time the fragment resumes, so follows changed elsewhere
        // appear without a manual refresh.
        refreshData();
    }

    @Override
    protected void refreshData() {
        showLoadingView();

        // retrieve followed series from API
        ApiUserFacade.getInstance().user.getFollowedSeries(false, new Response.Listener<List<Follows>>() {

            @Override
            public void onResponse(List<Follows> response) {
                // The response can arrive after the fragment has been detached; returning here
                // keeps the callback from touching views or resources of a detached fragment.
                if (!isAdded()) {
                    return;
                }

                followedSeries = response;
                didTryToDownload = true;
                updateUI();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                followedSeries = null;
                didTryToDownload = true;
                updateUI();
            }
        });

    }

    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) {
            return;
        }

        // An empty list still clears the adapter and notifies it so stale rows disappear, and then
        // shows the error view, so an empty result and a failed fetch both end on the error view.
        if (followedSeries != null) {
            dataAdapter.clear();
            if (!followedSeries.isEmpty()) {
                dataAdapter.addAll(followedSeries);
                dataAdapter.notifyDataSetChanged();
                showContentView();
            } else {
                dataAdapter.notifyDataSetChanged();
                showErrorView();
            }
        } else {
            showErrorView();
        }
    }

    @Override
    protected void onInternalEvent(INTERNAL_EVENT pEvent) {
        // The followed list is reloaded each time the right menu opens.
        if (pEvent == INTERNAL_EVENT.RIGHT_MENU_OPENED) {
            refreshData();
        }
    }

    private static class FollowedSeriesViewHolder {
        public ImageView image;
        public TextView  title;
        public TextView  nextEpisode;
    }

    public class FollowedSeriesDataAdapter extends ArrayAdapter<Follows> {

        /**
         * These fields are initialised when the adapter is constructed, which calls getActivity()
         * and getContext(), so it can only be built while the fragment is attached.
         */
        private LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        private int textColorHighlight = ContextCompat.getColor(getContext(), R.color.bg_series_running);
        private int textColorBright = ContextCompat.getColor(getContext(), R.color.text_contrast);
        private int textColorNeutral = ContextCompat.getColor(getContext(), R.color.text_vlight);
        private int textColorInactive = ContextCompat.getColor(getContext(), R.color.text_medium);


        public FollowedSeriesDataAdapter(final Context pContext) {
            // The layout passed to the superclass is not the one this getView inflates; getView
            // inflates list_followed_series itself and never calls super.getView.
            super(pContext, R.layout.list_watchlist_row);
        }

        @Override
        public View getView(final int pPosition, View pConvertView, final ViewGroup pParent) {
            FollowedSeriesViewHolder holder;

            // A recycled view is reused only if it carries a holder tag; untagged views are
            // replaced by a fresh inflation.
            if (pConvertView == null || pConvertView.getTag() == null) {
                pConvertView = layoutInflater.inflate(R.layout.list_followed_series, pParent, false);

                holder = new FollowedSeriesViewHolder();
                holder.image = (ImageView) pConvertView.findViewById(R.id.image);
                holder.title = (TextView) pConvertView.findViewById(R.id.title);
                holder.nextEpisode = (TextView) pConvertView.findViewById(R.id.episode_info);

                pConvertView.setTag(holder);
            } else {
                holder = (FollowedSeriesViewHolder) pConvertView.getTag();
            }

            Follows followedSeries = this.getItem(pPosition);
            // A null item leaves the row as it was bound before.
            if (followedSeries == null) {
                return pConvertView;
            }

            holder.title.setText(followedSeries.title);

            // A null or empty image URL gets a generated placeholder drawable instead of a Picasso
            // load.
            if (followedSeries.imageUrl == null || followedSeries.imageUrl.isEmpty()) {
                holder.image.setImageDrawable(ProgramHelper.createProgramFormatImage(getResources(), 300));
            } else {
                // The https-corrected URL is written back onto the model, so later binds of the
                // same item load the corrected URL directly; Picasso then resizes the image to
                // 150x100 and centre-crops it.
                followedSeries.imageUrl = ModelHelper.correctHttpToHttps(followedSeries.imageUrl);
                Picasso.get().load(followedSeries.imageUrl).resize(150, 100).centerCrop().into(holder.image);
            }

            // nextEpisodeTime is in seconds and is multiplied by 1000L as a long; in int
            // arithmetic any value above about 2,147,483 seconds would overflow once multiplied by
            // 1000.
            if (followedSeries.nextEpisodeTime > 0) {
                int day = TimeHelper.getDayOfTimeInMs(followedSeries.nextEpisodeTime * 1000L);

                holder.nextEpisode.setText(TimeHelper.formatDayFromToday(day));

                // A day value of 0 gets the highlight colour for the episode text and any other
                // value the neutral colour; the title is bright in both cases.
                if (day == 0) {
                    holder.title.setTextColor(textColorBright);
                    holder.nextEpisode.setTextColor(textColorHighlight);
                } else {
                    holder.title.setTextColor(textColorBright);
                    holder.nextEpisode.setTextColor(textColorNeutral);
                }
            } else {
                // With no positive next-episode time, both the title and the "no broadcasts" text
                // are shown in the inactive colour.
                holder.title.setTextColor(textColorInactive);
                holder.nextEpisode.setText(getResources().getString(R.string.rightmenu_series_no_broadcasts));
                holder.nextEpisode.setTextColor(textColorInactive);
            }

            return pConvertView;
        }
    }
}
