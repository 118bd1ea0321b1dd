/*
 * Shows a list of channels, each with up to three broadcasts starting around a selected time, with
 * an inline ad row and a final edit row that opens SettingsFragment. onCreateView measures
 * dimensions and colours once and wires the time-picker clicks and row clicks. onResume calls
 * refreshData, which snaps the active time, requests the overview and, on reply, stores the model
 * and calls updateUI, which rebuilds every adapter row. The adapter picks a layout per RowType and
 * binds broadcasts through ChannelsViewHolder and Program. scrollDownToChannelId is set on a
 * channel click or in onPause and consumed by the next updateUI to place the ad, while two public
 * static flags control the ad refresh on resume and the scroll to top.
 */
package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.crashlytics.android.Crashlytics;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdSpaceType;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

/**
 * List fragment whose list view is a TimePickerListView; the inherited listView, dataAdapter,
 * didTryToDownload and view-state helpers come from AbstractListViewFragment.
 */
public class WhatsOnFragment extends AbstractListViewFragment<TimePickerListView, WhatsOnFragment.WhatsOnDataAdapter> {

    /**
     * Last successful overview response; null before the first load and after an error, and
     * updateUI then shows the error view.
     */
    private OverviewModel model = null;
    /**
     * Created in onCreateView for the FRONT_PAGE_ATF space and used by the time-picker handler,
     * onResume and the adapter's single ad row; released in onDestroy.
     */
    private AdsFacade adsFacade;

    private Drawable iconNew;
    private Drawable iconLive;
    /**
     * Pixel width the progress bar reaches when a broadcast is fully elapsed; computed once in
     * onCreateView from the screen width.
     */
    private int maxWidthProgress;
    /**
     * Used both to shrink maxWidthProgress and as the fixed width of each time label when the
     * 12-hour clock is in use.
     */
    private int widthTimeFor12hDisplay;
    private int marginHalf;
    private int marginBaseline;
    /**
     * Bottom padding for the last visible broadcast line inside a channel row; all earlier lines
     * get zero.
     */
    private int lastProgramBottomPadding;

    private int textColorEndedProgram;
    private int textColorActiveProgram;
    private int textColorFutureProgram;
    private int textSizeActiveProgram;
    private int textSizeInactiveProgram;

    /**
     * Start time sent with the overview request; it starts at 0, which is in the past, so the
     * first refreshData moves it to the current minute.
     */
    private long activeTimeInMs;
    /**
     * -1 means no target; otherwise the channel whose list index decides where the inline ad goes
     * on the next updateUI, which resets it to -1.
     */
    private int scrollDownToChannelId = -1;

    /**
     * Set when a channel page is opened so that returning to this screen does not request a new
     * banner; every onResume clears it.
     */
    public static boolean skipAdRefreshOnResume = false;
    /**
     * When true, the next non-empty updateUI puts the ad at row 3 and selects row 0, then clears
     * the flag.
     */
    public static boolean forceScrollToTop = false;

    // Minimum number of rows before the inline ad.
    private static final int ROWS_BEFORE_FIRST_AD_POSITION = 3;

    /**
     * These values must be read before any row is bound, because Program's constructor and
     * bindData read widthTimeFor12hDisplay, marginHalf, the colours and the icons.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_whatson);

        Resources res = getResources();
        marginHalf = res.getDimensionPixelSize(R.dimen.margin_half);
        marginBaseline = res.getDimensionPixelSize(R.dimen.margin_baseline);
        widthTimeFor12hDisplay = getResources().getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width_wide);
        lastProgramBottomPadding = res.getDimensionPixelSize(R.dimen.margin_baseline);

        Context context = getContext();

        //calculate max width of the progress bar
        maxWidthProgress = context.getResources().getDisplayMetrics().widthPixels - 2 * res.getDimensionPixelSize(R.dimen.margin_medium);
        // Example: a 1080 px screen with margin_medium 32 gives 1016; subtracting a 120 px time
        // column gives 896, and a 16 px margin_baseline leaves 880 px for the bar.
        if (TimeHelper.isUsing24HourClock()) {
            maxWidthProgress -= res.getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width);
        } else {
            maxWidthProgress -= widthTimeFor12hDisplay;
        }
        maxWidthProgress -= marginBaseline;

        textColorEndedProgram = ContextCompat.getColor(context, R.color.text_vlight);
        textColorActiveProgram = ContextCompat.getColor(context, R.color.text_black);
        textColorFutureProgram = ContextCompat.getColor(context, R.color.text_medium);
        textSizeActiveProgram = res.getDimensionPixelSize(R.dimen.text_size_large);
        textSizeInactiveProgram = res.getDimensionPixelSize(R.dimen.text_size_medium);

        iconNew = ContextCompat.getDrawable(context, R.drawable.ic_tag_new);
        iconLive = ContextCompat.getDrawable(context, R.drawable.ic_tag_live);

        setDataAdapter(new WhatsOnDataAdapter(getActivity()));
        adsFacade = new AdsFacade(getActivity(), AdSpaceType.FRONT_PAGE_ATF);

        // The clicked view carries the picked time as a Long tag, as the cast requires.
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.v("Clicked time picker " + v.getTag());

                long newActiveTimeInMs = (Long)v.getTag();
                // Picking the time that is already active does nothing, so no duplicate request or
                // banner is made.
                if (newActiveTimeInMs == activeTimeInMs) {
                    return;
                }
                activeTimeInMs = newActiveTimeInMs;

                // refreshData may still move the new time forward to the current minute if it lies
                // in the past.
                adsFacade.requestBannerAd();
                refreshData();
            }
        });

        // Marks the button that matches the current activeTimeInMs.
        listView.setSelectedTimePickerButton(activeTimeInMs);
        // Row clicks are dispatched by RowType: ad rows are ignored, the edit row opens settings
        // and channel rows open the channel page.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                OverviewModel.Channel channel = (OverviewModel.Channel)parent.getItemAtPosition(position);
                if (channel == null) {
                    return;
                }

                if (channel.rowType == RowType.INLINE_AD) {
                    Logger.i("WhatsOnFragment :: onItemClick :: clicked on a ad.");
                    // do nothing
                } else if(channel.rowType == RowType.EDIT_BUTTON) {
                    getOnFragmentChangeListener().pushFragment(new SettingsFragment());
                } else {
                    view.setSelected(true);
                    // Remembering the channel lets the next updateUI place the ad near it; onPause
                    // will not overwrite it because it is no longer -1.
                    scrollDownToChannelId = channel.channelId;

                    Bundle bundle = new Bundle();
                    bundle.putInt(ChannelPageFragment.CHANNEL_ID, channel.channelId);
                    bundle.putString(ChannelPageFragment.CHANNEL_DISPLAY_NAME, channel.channelName);
                    bundle.putString(ChannelPageFragment.CHANNEL_CALLSIGN, channel.channelCallsign);
                    bundle.putString(ChannelPageFragment.CHANNEL_NUMBER, channel.channelNumbersStr());

                    // The channel page opens at the first broadcast's start, or at the current
                    // time if the channel has no broadcasts.
                    if (!channel.broadcasts.isEmpty()) {
                        bundle.putLong(ChannelPageFragment.CHANNEL_TIME, channel.broadcasts.get(0).programStartTimeInMs);
                    } else {
                        bundle.putLong(ChannelPageFragment.CHANNEL_TIME, System.currentTimeMillis());
                    }

                    ChannelPageFragment channelPage = new ChannelPageFragment();
                    channelPage.initWithBundle(bundle);
                    getOnFragmentChangeListener().pushFragment(channelPage);

                    // Skip the ad refresh when coming back from the channel page.
                    skipAdRefreshOnResume = true;
                }

            }
        });

        // Clears any child views that fragment_container holds in the inflated layout.
        ViewGroup mainContainer = (ViewGroup) view.findViewById(R.id.fragment_container);
        mainContainer.removeAllViews();

        // Enables the menu built in onCreateOptionsMenu.
        setHasOptionsMenu(true);
        ActionBarHelper.setActionBarTitle(((AppCompatActivity)getActivity()).getSupportActionBar(), R.string.title_whats_on, null);

        return view;
    }

    /**
     * Reloads data and rebuilds the picker buttons every time the screen shows; the flag is
     * cleared either way, so a skip covers only one resume.
     */
    @Override
    public void onResume() {
        super.onResume();

        refreshData();
        listView.recreateTimePickerButtons();

        AnalyticsHelper.trackScreenView(getActivity(), "WhatsOn");
        if (!skipAdRefreshOnResume && (adsFacade != null)) {
            adsFacade.requestBannerAd(true);
        }
        skipAdRefreshOnResume = false;
    }

    /**
     * Stops pending overview requests and, unless a clicked channel is already stored, remembers
     * the channel near the top of the screen for the next rebuild.
     */
    @Override
    public void onPause() {
        super.onPause();
        ApiFacade.getInstance().broadcast.cancelAll();

        if (model != null && scrollDownToChannelId == -1) {
            ArrayList<OverviewModel.Channel> list = model.getFilteredAndSorted();

            if(!list.isEmpty()) {
                // List positions are treated as one ahead of indices in the filtered list
                // (updateUI maps index i to position i+1), so one is subtracted and the result
                // clamped; e.g. first visible 0 gives -1, clamped to 0.
                int fvp = listView.getFirstVisiblePosition() - 1;

                if (fvp < 0) {
                    fvp = 0;
                } else if (fvp > list.size() - 1) {
                    fvp = list.size() - 1;
                }

                // Any failure here is swallowed and leaves scrollDownToChannelId at -1.
                try {
                    scrollDownToChannelId = list.get(fvp).channelId;
                } catch (Exception ignored) {}
            }
        }
    }

    /**
     * Shows the search item if the menu has one; the profile item toggles the right navigation
     * drawer.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment, menu);
        final MenuItem search = menu.findItem(R.id.menu_search);
        if (search != null) {
            search.setVisible(true);
        }

        final MenuItem profile = menu.findItem(R.id.menu_profile);
        profile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getOnFragmentChangeListener().toggleRightNavigationDrawer();
                return true;
            }
        });
    }

    /**
     * A time in the past, including the initial 0, is replaced by now truncated to a whole minute:
     * 1,000,000,123,456 ms becomes 1,000,000,123 s, then 16,666,668 min, then 1,000,000,080,000
     * ms. A future time picked in the time picker is kept.
     */
    @Override
    protected void refreshData() {
        if (activeTimeInMs < System.currentTimeMillis()) {
            activeTimeInMs = (System.currentTimeMillis() / 1000 / 60 * 60) * 1000L;
        }
        showLoadingView();
        // Cancelling first keeps an older response from overwriting the model for the newly chosen
        // time.
        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.getOverview(activeTimeInMs, ApiUserFacade.getInstance().getUser().getProviderId(), new Response.Listener<OverviewModel>() {
            @Override
            public void onResponse(OverviewModel response) {
                // Responses that arrive after the fragment is detached are dropped.
                if (!isAdded()) {
                    return;
                }

                model = response;
                // Marked on both success and failure so the base class knows a load was attempted.
                didTryToDownload = true;
                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (!isAdded()) {
                    return;
                }

                model = null;
                didTryToDownload = true;

                // A 404 is handled as an unknown provider id: it is logged to Crashlytics and the
                // settings screen is opened; updateUI then shows the error view because model is
                // null.
                if ((error != null) && (error.networkResponse != null) && (error.networkResponse.statusCode == 404)) {
                    // Logs for debugging loads with a non-existing provider.
                    Crashlytics.log("Selected Provider Id :: " + ApiUserFacade.getInstance().getUser().getProviderId());
                    Crashlytics.logException(new RuntimeException("Loaded what's on with non-existing provider"));

                    getOnFragmentChangeListener().pushFragment(new SettingsFragment());
                }

                updateUI();
            }
        });
    }

    /**
     * Rebuilds all rows from scratch: channels in filtered order, then an optional inline ad, then
     * the edit row. An empty list hides all views and a null model shows the error view.
     */
    @Override
    protected void updateUI() {
        if (shouldUpdateUI()) {
            if (model != null) {

                ArrayList<OverviewModel.Channel> list = model.getFilteredAndSorted();
                if (!list.isEmpty()) {
                    dataAdapter.clear();
                    // Fast scroll is turned on only for more than 50 channels.
                    listView.setFastScrollEnabled(list.size() > 50);
                    int scrollDownToPosition = -1;
                    for (int i = 0; i < list.size(); i++) {
                        OverviewModel.Channel channel = list.get(i);
                        dataAdapter.add(channel);

                        // Only the first matching channel counts, and its row position is stored
                        // as index plus one.
                        if (scrollDownToPosition == -1 && scrollDownToChannelId > -1 && scrollDownToChannelId == channel.channelId) {
                            scrollDownToPosition = i+1;
                        }
                    }
                    // The stored channel is used for one rebuild only.
                    scrollDownToChannelId = -1;

                    if (AdsFacade.areAdsEnabled()) {
                        // The remembered position is kept only if it is positive and lies in the
                        // visible range, allowing one row of slack at the top.
                        boolean isScrollDownPositionValid = scrollDownToPosition > 0 &&
                                scrollDownToPosition >= listView.getFirstVisiblePosition() - 1 &&
                                scrollDownToPosition <= listView.getLastVisiblePosition();

                        if (!isScrollDownPositionValid) {
                            // Put ad at the first visible position, but not before the minimum row count.
                            scrollDownToPosition = listView.getLastVisiblePosition() > 1
                                    ? listView.getFirstVisiblePosition() : scrollDownToPosition;
                            scrollDownToPosition = scrollDownToPosition < ROWS_BEFORE_FIRST_AD_POSITION
                                    ? ROWS_BEFORE_FIRST_AD_POSITION : scrollDownToPosition;
                        }

                        // forceScrollToTop always puts the ad at row 3.
                        int inlineAdIndex = forceScrollToTop
                                ? ROWS_BEFORE_FIRST_AD_POSITION : scrollDownToPosition;
                        OverviewModel.Channel channel = new OverviewModel.Channel();
                        channel.rowType = RowType.INLINE_AD;

                        // An index past the end appends the ad; an index equal to the count
                        // inserts it at the end.
                        if (inlineAdIndex > dataAdapter.getCount()) {
                            dataAdapter.add(channel);
                        } else {
                            dataAdapter.insert(channel, inlineAdIndex);
                        }
                    }

                    // The edit row is always added last.
                    OverviewModel.Channel channel = new OverviewModel.Channel();
                    channel.rowType = RowType.EDIT_BUTTON;
                    dataAdapter.add(channel);

                    dataAdapter.notifyDataSetChanged();

                    // Selecting row 0 happens after the data change is announced, and the flag is
                    // cleared so it applies only once.
                    if (forceScrollToTop) {
                        listView.setSelection(0);
                        forceScrollToTop = false;
                    }
                    showContentView();

                } else {
                    hideAllViews();
                }
            } else {
                showErrorView();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adsFacade != null) {
            adsFacade.onDestroy();
        }
    }

    /**
     * Reports one view type per RowType value, so the list only hands back recycled views of the
     * same row kind.
     */
    class WhatsOnDataAdapter extends ArrayAdapter<OverviewModel.Channel> {

        private LayoutInflater layoutInflater;
        /**
         * A single ad view, inflated the first time an ad row is shown and returned for every
         * later ad position; setup and the first banner request happen only at that moment.
         */
        private View adRow;

        WhatsOnDataAdapter(@NonNull Context context) {
            super(context, R.layout.list_channel_three_items);
            layoutInflater = getActivity().getLayoutInflater();
        }

        @Override
        public int getViewTypeCount() {
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // The enum ordinal gives a type in the range 0 to getViewTypeCount() - 1.
            OverviewModel.Channel channel = getItem(position);

            return channel.rowType.ordinal();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            OverviewModel.Channel channel = getItem(position);
            if (channel == null) {
                return convertView;
            }

            if (channel.rowType == RowType.INLINE_AD) {
                if (adRow == null) {
                    adRow = layoutInflater.inflate(R.layout.ad_panorama, parent, false);

                    adsFacade.setup(adRow);
                    adsFacade.requestBannerAd();
                }

                Logger.v("Showing INLINE_AD");

                return adRow;
            } else if (channel.rowType == RowType.EDIT_BUTTON) {
                // The edit row is inflated anew on every call; convertView is not reused for it.
                convertView = layoutInflater.inflate(R.layout.list_row_edit_channels_btn, parent, false);
            } else {
                ChannelsViewHolder vh;
                // A recycled view without a tag is inflated again, since the tag holds the view
                // holder.
                if (convertView == null || convertView.getTag() == null) {
                    convertView = layoutInflater.inflate(R.layout.list_channel_three_items, parent, false);
                    vh = new ChannelsViewHolder(convertView);
                    convertView.setTag(vh);
                } else {
                    vh = (ChannelsViewHolder) convertView.getTag();
                }

                //set channel icon and number
                Picasso.get().load(channel.channelIconUrl).error(R.drawable.ic_channel_default).into(vh.channelIcon);

                // The channel number is shown only if the first number is neither empty nor "0".
                if (!channel.channelNumbers.isEmpty() && !channel.channelNumbers.get(0).equals("") && !channel.channelNumbers.get(0).equals("0")) {
                    vh.channelName.setText(channel.channelNumbers.get(0));
                    vh.channelName.setVisibility(View.VISIBLE);
                } else {
                    vh.channelName.setVisibility(View.GONE);
                }

                // bind broadcasts
                boolean firstProgram = channel.broadcasts.size() >= 1;

                if (firstProgram) {
                    vh.firstRow.bindData(channel.broadcasts.get(0));
                }

                boolean secondProgram = channel.broadcasts.size() >= 2;

                if (secondProgram) {
                    vh.secondRow.bindData(channel.broadcasts.get(1));
                }

                boolean thirdProgram = channel.broadcasts.size() >= 3;

                if (thirdProgram) {
                    vh.thirdRow.bindData(channel.broadcasts.get(2));
                }


                // change paddings depending on data count
                if (thirdProgram) {
                    vh.firstRow.programContainer.setPadding(vh.firstRow.programContainer.getPaddingLeft(), vh.firstRow.programContainer.getPaddingTop(), vh.firstRow.programContainer.getPaddingRight(), 0);
                    vh.secondRow.programContainer.setPadding(vh.secondRow.programContainer.getPaddingLeft(), vh.secondRow.programContainer.getPaddingTop(), vh.secondRow.programContainer.getPaddingRight(), 0);
                    vh.thirdRow.programContainer.setPadding(vh.thirdRow.programContainer.getPaddingLeft(), vh.thirdRow.programContainer.getPaddingTop(), vh.thirdRow.programContainer.getPaddingRight(), lastProgramBottomPadding);
                    vh.secondRow.programContainer.setVisibility(View.VISIBLE);
                    vh.thirdRow.programContainer.setVisibility(View.VISIBLE);
                } else if (secondProgram) {
                    vh.firstRow.programContainer.setPadding(vh.firstRow.programContainer.getPaddingLeft(), vh.firstRow.programContainer.getPaddingTop(), vh.firstRow.programContainer.getPaddingRight(), 0);
                    vh.secondRow.programContainer.setPadding(vh.secondRow.programContainer.getPaddingLeft(), vh.secondRow.programContainer.getPaddingTop(), vh.secondRow.programContainer.getPaddingRight(), lastProgramBottomPadding);
                    vh.secondRow.programContainer.setVisibility(View.VISIBLE);
                    vh.thirdRow.programContainer.setVisibility(View.GONE);
                } else {
                    vh.firstRow.programContainer.setPadding(vh.firstRow.programContainer.getPaddingLeft(), vh.firstRow.programContainer.getPaddingTop(), vh.firstRow.programContainer.getPaddingRight(), lastProgramBottomPadding);
                    vh.secondRow.programContainer.setVisibility(View.GONE);
                    vh.thirdRow.programContainer.setVisibility(View.GONE);
                }

                // first row of first item / last row of last item (the edit button row follows it)
                if (position == getCount() - 2) {
                    convertView.setPadding(convertView.getPaddingLeft(), convertView.getPaddingTop(), convertView.getPaddingRight(), marginBaseline);
                } else if (position == 0) {
                    convertView.setPadding(convertView.getPaddingLeft(), marginBaseline, convertView.getPaddingRight(), 0);
                } else {
                    convertView.setPadding(convertView.getPaddingLeft(), marginHalf, convertView.getPaddingRight(), 0);
                }
            }

            return convertView;
        }
    }

    /**
     * Holds the icon, the number label and the three broadcast lines of one channel row; it is
     * stored as the row's tag for reuse.
     */
    private class ChannelsViewHolder {
        public ImageView channelIcon;
        public TextView channelName;
        public Program firstRow;
        public Program secondRow;
        public Program thirdRow;


        // Represents layout of one channel with up to three programmes
        public ChannelsViewHolder(View container) {
            channelIcon = (ImageView)container.findViewById(R.id.channel_icon);
            channelName = (TextView)container.findViewById(R.id.channel_container_name);
            firstRow = new Program(container.findViewById(R.id.overview_row_1));
            secondRow = new Program(container.findViewById(R.id.overview_row_2));
            thirdRow = new Program(container.findViewById(R.id.overview_row_3));
        }
    }

    /**
     * Views of one broadcast line; bindData restyles every view on each call, because recycled
     * rows keep the previous broadcast's state.
     */
    private class Program {
        public View programContainer;
        public TextView title;
        public TextView meta;
        public TextView time;
        public TextView imdb;
        public View progressBackground;
        public View typeColorBar;

        public Program(View container) {
            programContainer = container;
            time = (TextView)container.findViewById(R.id.overview_row_time);
            //use alignment to right for 12h clock
            if (!TimeHelper.isUsing24HourClock()) {
                // The new params carry no RelativeLayout rules, so only the fixed width and
                // wrapped height apply, and the text is right-aligned within that width.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthTimeFor12hDisplay, ViewGroup.LayoutParams.WRAP_CONTENT);
                time.setLayoutParams(params);
                time.setGravity(Gravity.RIGHT);
            }

            title = (TextView)container.findViewById(R.id.overview_row_title);
            title.setCompoundDrawablePadding(marginHalf);
            progressBackground = container.findViewById(R.id.overview_row_progress);
            typeColorBar = container.findViewById(R.id.overview_row_bar);
            meta = (TextView)container.findViewById(R.id.overview_row_meta);
            imdb = (TextView)container.findViewById(R.id.overview_row_imdb);
        }

        /**
         * Fills the time, title, tag icon, intro and rating, then styles the line as active, ended
         * or future relative to the current time.
         */
        void bindData(OverviewModel.Broadcast broadcast) {
            String itemTime = TimeHelper.format(broadcast.programStartTimeInMs, TimeHelper.Format.ONLY_TIME);

            // A trailing am/pm marker is drawn as a top-aligned superscript; for "9:30 PM" the
            // span covers indices 5 to 7.
            if (itemTime.toLowerCase().endsWith("am") || itemTime.toLowerCase().endsWith("pm")) {
                SpannableString spannableString = new SpannableString(itemTime);
                int startFrom = itemTime.length() - 2;

                spannableString.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), startFrom, itemTime.length(), 0);

                time.setText(spannableString);
            } else {
                time.setText(itemTime);
            }

            title.setText(broadcast.programTitle);

            typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(broadcast.programType));

            // Live takes precedence over new; the explicit nulls clear an icon left on a recycled
            // view.
            if (broadcast.isLive) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
            } else if (broadcast.isNew) {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
            } else {
                title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }

            // meta and imdb if present
            if (broadcast.intro != null && !broadcast.intro.isEmpty()) {
                meta.setText(broadcast.intro);
                meta.setVisibility(View.VISIBLE);
            } else {
                meta.setVisibility(View.GONE);
            }

            // A rating is shown only when it is present and positive.
            if (broadcast.imdbRating != null && broadcast.imdbRating > 0) {
                imdb.setText(broadcast.imdbRating.toString());
                imdb.setVisibility(View.VISIBLE);
            } else {
                imdb.setVisibility(View.GONE);
            }

            // set progress channel and colours
            long now = System.currentTimeMillis();

            // A broadcast is active only if now lies strictly between its start and end; one that
            // ended before now is greyed out, and everything else, including exact boundary times,
            // gets the future style.
            if (broadcast.programStartTimeInMs < now && broadcast.programEndTimeInMs > now) {
                time.setTextColor(textColorActiveProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActiveProgram);

                title.setTextColor(textColorActiveProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeActiveProgram);
                title.setTypeface(null, Typeface.BOLD);


                // progress
                long totalPeriod = broadcast.programEndTimeInMs - broadcast.programStartTimeInMs;
                double passedPeriod = now - broadcast.programStartTimeInMs;
                double passedCoef = passedPeriod / (totalPeriod * 1.00);

                if (passedCoef > 1) {
                    passedCoef = 1;
                } else if (passedCoef < 0) {
                    passedCoef = 0;
                }

                double progressWidth = maxWidthProgress * passedCoef;

                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) progressBackground.getLayoutParams();
                params.width = (int)progressWidth;
                progressBackground.setLayoutParams(params);
                progressBackground.setVisibility(View.VISIBLE);

                // mutate() gives this view its own drawable state, so recoloring it does not
                // change other rows that share the same background.
                GradientDrawable progressGd = (GradientDrawable)progressBackground.getBackground().mutate();
                progressGd.setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColorLight(broadcast.programType)));

            } else if (broadcast.programEndTimeInMs < now) {
                time.setTextColor(textColorEndedProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);

                title.setTextColor(textColorEndedProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTypeface(null, Typeface.NORMAL);

                // The progress bar appears only for the active broadcast.
                progressBackground.setVisibility(View.GONE);
            } else {
                time.setTextColor(textColorFutureProgram);
                time.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);

                title.setTextColor(textColorFutureProgram);
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeInactiveProgram);
                title.setTypeface(null, Typeface.NORMAL);

                progressBackground.setVisibility(View.GONE);
            }
        }
    }
}
