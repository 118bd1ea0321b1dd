package com.ralnoren.android.ui.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdSpaceType;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;

public class ChannelPageFragment extends AbstractListViewFragment<TimePickerListView, ChannelPageFragment.ChannelPageDataAdapter> {

    public static final String CHANNEL_DISPLAY_NAME = "channel_display_name";
    public static final String CHANNEL_NUMBER = "channel_number";
    public static final String CHANNEL_TIME = "channel_time";
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_CALLSIGN = "callsign";

    private int marginHalf;
    private int marginBaseline;
    private int textSizeHeader;
    private int textSizeLarge;
    private int widthTimeFor12hDisplay;
    private int textColorActive;
    private int textColorFuture;
    private int textColorEnded;
    private int textColorMeta;
    private int maxWidthProgress;
    private Drawable iconLive;
    private Drawable iconNew;
    private long clickedStartTimeInMs;
    private AdsFacade adsFacade;
    private String channelDisplayName;
    private String channelNumber;
    private String channelCallsign;
    private Integer channelId;
    public static boolean skipAdRefreshOnResume;

    private ChannelBroadcastsModel model = null;
    private long chosenDateInDaysFromToday = 0;

    /**
     * Reads the channel and time data from the bundle into the fragment's fields
     *
     * @param savedInstanceState The Bundle data
     */
    public void initWithBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            channelId = savedInstanceState.getInt(CHANNEL_ID);
            channelCallsign = savedInstanceState.getString(CHANNEL_CALLSIGN);
            channelDisplayName = savedInstanceState.getString(CHANNEL_DISPLAY_NAME);
            channelNumber = savedInstanceState.getString(CHANNEL_NUMBER);
            clickedStartTimeInMs = savedInstanceState.getLong(CHANNEL_TIME);
            // A saved time that falls before today gives a negative day offset, which the time
            // picker cannot show, so the fragment falls back to now and today.
            chosenDateInDaysFromToday = TimeHelper.getDayOfTimeInMs(clickedStartTimeInMs);
            if (chosenDateInDaysFromToday < 0) {
                clickedStartTimeInMs = System.currentTimeMillis();
                chosenDateInDaysFromToday = 0;
            }
            // A channel number of "0" is treated as no number, so neither the subtitle nor the
            // program override shows it.
            if (channelNumber != null && channelNumber.equals("0")) {
                channelNumber = null;
            }
        }
    }

    /**
     * Fragment created
     *
     * @param savedInstanceState The bundle associated with this activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Build the bundle
        if (savedInstanceState != null) {
            initWithBundle(savedInstanceState);
        }

        // Resources
        Resources resources = getResources();
        marginHalf = resources.getDimensionPixelSize(R.dimen.margin_half);
        marginBaseline = resources.getDimensionPixelSize(R.dimen.margin_baseline);
        textSizeHeader = resources.getDimensionPixelSize(R.dimen.text_size_header);
        textSizeLarge = resources.getDimensionPixelSize(R.dimen.text_size_large);
        textColorEnded = ContextCompat.getColor(getContext(), R.color.text_vlight);
        textColorActive = ContextCompat.getColor(getContext(), R.color.text_black);
        textColorFuture = ContextCompat.getColor(getContext(), R.color.text_medium);
        textColorMeta = ContextCompat.getColor(getContext(), R.color.text_light);
        widthTimeFor12hDisplay = getResources().getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width_wide);
        iconNew = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_new);
        iconLive = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_live);

    }

    /**
     * Perform the creation and initialisation of the Views of the Fragment
     *
     * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment,
     * @param container          The parent view that the fragment's UI should be attached to. The fragment should not add the view itself
     * @param savedInstanceState This fragment is being re-constructed from a previous saved state as given here
     * @return Return the View for the fragment's UI
     */
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Get the base layout
        View view = super.onCreateView(inflater, container, savedInstanceState, R.layout.fragment_page_channel);

        // Initialise
        initWithBundle(savedInstanceState);

        // Setup data adapter
        setDataAdapter(new ChannelPageDataAdapter(getActivity()));

        // Dimensions
        Resources resources = getResources();
        // The progress bar's full width is the screen width minus the medium margin on both sides
        // and minus the time column, e.g. 1080 - 2*32 - 150 = 866 px.
        maxWidthProgress = resources.getDisplayMetrics().widthPixels - (resources.getDimensionPixelSize(R.dimen.margin_medium) * 2);
        maxWidthProgress -= resources.getDimensionPixelSize(R.dimen.list_overview_broadcast_time_width);

        // Setup Ads
        adsFacade = new AdsFacade(getActivity(), AdSpaceType.CHANNEL_PAGE);

        // Safety feature -- Did we just get opened without a channelId
        if (channelId == null) {
            // Error
            Logger.e("ChannelPageFragment :: onCreateView :: ", new NullPointerException("Channel ID was null - this is not allowed"));
            // A page without a channel ID cannot load broadcasts, so the hosting activity is
            // closed; the rest of this method still runs before the activity finishes.
            getActivity().finish();
        }

        // Setup the TimeTable when clicked
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Long clickedDay = (Long) v.getTag();
                // The tag holds the day offset of the tapped time-picker button as a Long;
                // comparing it against the long field unboxes it, so equal day values skip the
                // reload.
                if (clickedDay != chosenDateInDaysFromToday) {
                    chosenDateInDaysFromToday = clickedDay.intValue();
                    // Switching day resets the clicked time to now, so updateUI selects the
                    // program airing now on today, and row 0 on any other day.
                    clickedStartTimeInMs = System.currentTimeMillis();
                    refreshData();
                    adsFacade.requestBannerAd();
                }
            }
        });

        // Setup the time table start time
        listView.setSelectedTimeIndex((int) chosenDateInDaysFromToday);

        // Add row click listener
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Get program
                ChannelBroadcastsModel.Broadcast program = (ChannelBroadcastsModel.Broadcast) parent.getItemAtPosition(position);
                if (program == null) {
                    return;
                }
                // Ignore ads
                if (program.rowType == RowType.INLINE_AD) {
                    Logger.i("ChannelPageFragment :: onItemClick :: clicked on a ad.");
                    return;
                }
                // Build a list of all the programs
                ArrayList<ProgramModel> programs = new ArrayList<>();
                // Every non-ad row is copied into ProgramModel objects so the program page can
                // page through the whole day, not just the tapped program.
                int total = dataAdapter.getCount();
                for (int index = 0; index < total; index++) {
                    // Get the current program of this index
                    ChannelBroadcastsModel.Broadcast currentProgram = dataAdapter.getItem(index);
                    if (currentProgram != null && currentProgram.rowType == RowType.INLINE_AD) {
                        continue;
                    }
                    // Create a new program Model
                    ProgramModel programModel = new ProgramModel();
                    // Channel names are forced using the sent in channelDisplayName
                    if (channelDisplayName != null && !channelDisplayName.equals("")) {
                        programModel.channelNameOverride = channelDisplayName;
                    }
                    // Channel numbers are forced using the sent in channelNumber
                    if (channelNumber != null && !channelNumber.equals("")) {
                        programModel.channelNumberOverride = channelNumber;
                    }
                    // Program specific data
                    programModel.programId = currentProgram.programId;
                    programModel.programTitle = currentProgram.programTitle;
                    programModel.programType = currentProgram.programType;
                    programModel.programStart = currentProgram.programStartTimeInMs;
                    programModel.programEnd = currentProgram.programEndTimeInMs;
                    programModel.programDuration = currentProgram.programDurationInMinutes;
                    ProgramChannel programChannel = new ProgramChannel();
                    programChannel.channelId = channelId;
                    programChannel.channelName = channelDisplayName;
                    programModel.channels.add(programChannel);
                    programModel.programIsLive = currentProgram.isLive;
                    programModel.programIsNew = currentProgram.isNew;
                    // Add the model
                    programs.add(programModel);
                }
                // Store the start time
                clickedStartTimeInMs = program.programStartTimeInMs;
                // Find the program start time -- this is a safety feature
                int newIndex = 0;
                // The index is found again by start time because ad rows were skipped, so the
                // adapter position no longer matches the position in programs; 0 is used if
                // nothing matches.
                for (int index = 0; index < programs.size(); index++) {
                    if (programs.get(index).programStart == program.programStartTimeInMs) {
                        // Found it -- its this index
                        newIndex = index;
                        break;
                    }
                }
                // Build bundle and push it
                ProgramPageFragment programPageFragment = new ProgramPageFragment();
                Bundle bundle = new Bundle();
                bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, newIndex);
                bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);
                programPageFragment.initWithBundle(bundle);
                getOnFragmentChangeListener().pushFragment(programPageFragment, null, true);
                // Returning from the program page must not request a fresh banner ad; onResume
                // reads this flag once and then clears it.
                skipAdRefreshOnResume = true;
            }
        });

        // Enable the options menu
        setHasOptionsMenu(true);

        // Set the action bar to show a title
        ActionBarHelper.setActionBarShowTitle(((AppCompatActivity) getActivity()).getSupportActionBar(), true);
        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(channelDisplayName);

        // Create context menu
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menu.add(CONTEXT_MENU.CHANNEL_PAGE.ordinal(), 0, 0, R.string.activity_context_reminder);
            }
        });

        // Return the fragments view
        return view;
    }

    /**
     * Fragment resumed -- When initially create or on a return from being on the back stack
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set action bar subtitle - this is the channel number
        if (channelNumber != null && channelNumber.length() > 0) {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(channelNumber);
        } else {
            ((AppCompatActivity) getActivity()).getSupportActionBar().setSubtitle(null);
        }

        // Rebuild buttons
        listView.recreateTimePickerButtons();

        // Data
        refreshData();

        // Analytics
        AnalyticsHelper.trackScreenView(getActivity(), String.format("Channel / %s (%s)", channelDisplayName, channelId));

        // Request new ads for this view
        if (!skipAdRefreshOnResume && adsFacade != null) {
            adsFacade.requestBannerAd(true);
        }
        // The flag is cleared on every resume so only the one return from the program page skips
        // the ad refresh.
        skipAdRefreshOnResume = false;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The model is dropped on pause so the UI is built again from the fresh data that onResume
        // requests.
        model = null;
    }

    /**
     * Instance state being saved
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Build the bundle
        savedInstanceState.putInt(CHANNEL_ID, channelId);
        savedInstanceState.putString(CHANNEL_CALLSIGN, channelCallsign);
        savedInstanceState.putString(CHANNEL_DISPLAY_NAME, channelDisplayName);
        savedInstanceState.putString(CHANNEL_NUMBER, channelNumber);
        savedInstanceState.putLong(CHANNEL_TIME, clickedStartTimeInMs);
        // Call super
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Initialize the options menu needed by this fragment
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Create the view
        inflater.inflate(R.menu.menu_fragment, menu);
        // Enable the search
        MenuItem menuItemSearch = menu.findItem(R.id.menu_search);
        if (menuItemSearch != null) {
            menuItemSearch.setVisible(true);
        }
        // Enable the nav drawer on the right
        MenuItem menuItemNavRight = menu.findItem(R.id.menu_profile);
        menuItemNavRight.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                getOnFragmentChangeListener().toggleRightNavigationDrawer();
                return true;
            }
        });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // We have a context menu item
        if (item.getGroupId() == CONTEXT_MENU.CHANNEL_PAGE.ordinal() && item.getItemId() == 0) {
            // Get list item that the user tapped
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The menu position is one higher than the adapter index, so 1 is subtracted to reach
            // the broadcast that was long-pressed.
            ChannelBroadcastsModel.Broadcast program = dataAdapter.getItem(info.position - 1);
            if (program == null || program.rowType == RowType.INLINE_AD) {
                return true;
            }
            // Grab the notification item defined in the program type
            final NotificationItem programNotificationItem = program.getNotificationItem();
            NotificationsHelper.showRemindersDialog(getActivity(), programNotificationItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Analytics
                    AnalyticsHelper.trackEvent(
                            getActivity(),
                            "UserAddedToReminders",
                            "LongPressFilterPage",
                            String.format("%s (%s)", programNotificationItem.title, programNotificationItem.programId),
                            null
                    );
                    // Send off to the server
                    int selectedDeviceId = ApiUserFacade.getInstance().getUser().getCurrentDeviceId();
                    ApiUserFacade
                            .getInstance()
                            .user
                            .addToWatchlist(
                                    programNotificationItem.programId,
                                    programNotificationItem.timeOfProgramStart / 1000,
                                    (programNotificationItem.timeOfProgramStart - programNotificationItem.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000,
                                    selectedDeviceId,
                                    -1
                            );
                }
            });
            // Return true to indicate it was handled
            return true;
        }
        // Not handled
        return super.onContextItemSelected(item);
    }

    /**
     * Performs the actual data downloading from the API
     */
    @Override
    protected void refreshData() {
        // Show the loading view
        showLoadingView();
        // Request data
        ApiFacade.getInstance().broadcast.cancelAll();
        ApiFacade.getInstance().broadcast.getChannelBroadcasts(
                getActivity(),
                channelId,
                TimeHelper.getStartOfDayInMs((int) chosenDateInDaysFromToday),
                TimeHelper.getEndOfDayInMs((int) chosenDateInDaysFromToday),
                new Response.Listener<ChannelBroadcastsModel>() {
                    @Override
                    public void onResponse(ChannelBroadcastsModel model) {
                        // Check the fragment is added
                        if (!isAdded()) {
                            // Early return
                            Logger.w("Return due to fragment not being added");
                            return;
                        }
                        // Data came back
                        Logger.i("Response model is null = " + (model == null));
                        ChannelPageFragment.this.model = model;
                        didTryToDownload = true;
                        updateUI();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Log error
                        Logger.e("Error when fetching data ", error);
                        // Check fragment is added
                        if (!isAdded()) {
                            return;
                        }
                        // Show error view
                        model = null;
                        didTryToDownload = true;
                        updateUI();
                    }
                });
    }

    /**
     * Helper to update the UI based on the data contained by the fragment
     */
    @Override
    protected void updateUI() {
        if (!shouldUpdateUI()) {
            return;
        }
        // Valid model?
        if (model != null) {
            // Contents
            if (!model.broadcasts.isEmpty()) {
                // Clear adapter
                dataAdapter.clear();
                // Build a list of the programs
                int listIndex = 0;
                int size = model.broadcasts.size();
                for (int i = 0; i < size; i++) {
                    // Check if this is the program airing at the clicked time
                    ChannelBroadcastsModel.Broadcast program = model.broadcasts.get(i);
                    // The selected row is the program whose half-open range [start, end) contains
                    // the clicked time; if several match, the last one wins, and if none match row
                    // 0 is kept.
                    if (clickedStartTimeInMs >= program.programStartTimeInMs && clickedStartTimeInMs < program.programEndTimeInMs) {
                        listIndex = i;
                    }
                    // Add the program to the array
                    dataAdapter.add(program);
                }
                // Hide the progress view
                showContentView();
                // Select the correct item
                if (listIndex > -1) {
                    listView.setSelection(listIndex);
                }
                // Add an inline ad row
                if (clickedStartTimeInMs > 0 && AdsFacade.areAdsEnabled()) {
                    int finalListIndex = listIndex;
                    // Posted to the list's message queue so the first and last visible positions
                    // reflect the layout produced by setSelection above rather than the previous
                    // contents.
                    listView.post(new Runnable() {
                        @Override
                        public void run() {
                            // The ad goes three rows below the selected program so it lands inside
                            // the visible page; once the list has laid out rows, the first visible
                            // row is used instead because setSelection may not have placed the
                            // selected row at the top.
                            int insertIndex = finalListIndex + 3;
                            if (listView.getLastVisiblePosition() > 1) {
                                insertIndex = listView.getFirstVisiblePosition() + 3;
                            }
                            // Never insert above row 3, so the first rows of the day are always
                            // real programs.
                            if (insertIndex < 3) {
                                insertIndex = 3;
                            }
                            ChannelBroadcastsModel.Broadcast program = new ChannelBroadcastsModel.Broadcast();
                            program.rowType = RowType.INLINE_AD;
                            // ArrayAdapter.insert only accepts an index up to getCount(), so a
                            // short list falls back to appending the ad at the end.
                            if (insertIndex > dataAdapter.getCount()) {
                                dataAdapter.add(program);
                            } else {
                                dataAdapter.insert(program, insertIndex);
                            }
                        }
                    });
                }
            } else {
                // No data -- oh well
                hideAllViews();
            }

        } else {
            Logger.w("Showing error view");
            // Show the error
            showErrorView();
        }
    }


    // * * * * * * * * * * * * * * * * * * * * * * *
    // Inner classes
    // * * * * * * * * * * * * * * * * * * * * * * *

    /**
     * Helper class to 'keep' references to various views within a layout
     */
    private class ViewHolder {
        private final TextView time;
        private final TextView title;
        private final TextView meta;
        private final TextView imdb;
        private final TextView description;
        private final View typeColorBar;
        private final View progressBackground;

        ViewHolder(View view) {
            // Set the view references
            time = view.findViewById(R.id.channel_row_time);
            title = view.findViewById(R.id.channel_row_title);
            meta = view.findViewById(R.id.channel_row_meta);
            imdb = view.findViewById(R.id.channel_row_imdb);
            description = view.findViewById(R.id.channel_row_description);
            typeColorBar = view.findViewById(R.id.channel_row_bar);
            progressBackground = view.findViewById(R.id.channel_row_progress);
            // Tweak time width
            if (!TimeHelper.isUsing24HourClock()) {
                time.setLayoutParams(new RelativeLayout.LayoutParams(widthTimeFor12hDisplay, ViewGroup.LayoutParams.WRAP_CONTENT));
                time.setGravity(Gravity.RIGHT);
            }
        }
    }

    /**
     * Data Adapter used for filling in all the data of individual rows within the ListView. The
     * Adapter is also used to inflate each row that gets used.
     */
    public class ChannelPageDataAdapter extends ArrayAdapter<ChannelBroadcastsModel.Broadcast> {

        // Private variable
        private LayoutInflater layoutInflater;
        private String labelEpisode;
        private View adRow;

        public ChannelPageDataAdapter(Context context) {
            // Call super
            super(context, R.layout.list_channel_page_row);
            // Get the layout inflater
            layoutInflater = getActivity().getLayoutInflater();
            // Get the string
            labelEpisode = getResources().getString(R.string.list_rows_episode);
        }

        @Override
        public int getViewTypeCount() {
            // Ads and normal rows
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Get the row type of the item
            return getItem(position).rowType.ordinal();
        }

        /**
         * Builds the view for a single row
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            /*
                DECLARE VARIABLES
             */

            // View that is going to be inflated
            View rowView;

            // View Holder
            ViewHolder viewHolder;

            // Get the program
            ChannelBroadcastsModel.Broadcast program = getItem(position);

            /*
                WORK OUT THE VIEW TYPE
             */

            // Check for ad
            if (program.rowType == RowType.INLINE_AD) {
                // Is this a re-used inline ad
                if (adRow == null) {
                    // Inflate the view
                    adRow = layoutInflater.inflate(R.layout.ad_panorama, parent, false);
                    adsFacade.setup(adRow);
                    adsFacade.requestBannerAd();
                }
                // Return ad row / view
                return adRow;
            }

            /*
                CONVERT VIEW RECYCLE OR NOT
             */

            // Can we recycle this view
            if (convertView != null && convertView.getTag() != null) {
                // Recycle this
                rowView = convertView;
                // Get view holder
                viewHolder = (ViewHolder) rowView.getTag();
            } else {
                // Inflate the view
                rowView = layoutInflater.inflate(R.layout.list_channel_page_row, parent, false);
                // Construct a view holder
                viewHolder = new ViewHolder(rowView);
                // Set view holder
                rowView.setTag(viewHolder);
            }

            /*
                FILL IN THE DATA
             */

            // Title
            viewHolder.title.setText(program.programTitle.trim());
            if (program.isLive) {
                viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
            } else if (program.isNew) {
                viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
            } else {
                viewHolder.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
            // Meta description
            String metaDescription = (program.programDescriptionIntro == null) ? "" : program.programDescriptionIntro;
            // The episode title is prefixed only when it is not already the intro text, to avoid
            // showing the same string twice.
            if (program.programEpisodeTitle != null && !program.programEpisodeTitle.equals("") && !program.programEpisodeTitle.equals(program.programDescriptionIntro)) {
                metaDescription = program.programEpisodeTitle + " / " + metaDescription;
            }
            if (program.programEpisodeNumber != null && !program.programEpisodeNumber.equals("")) {
                metaDescription = labelEpisode + " " + program.programEpisodeNumber + " / " + metaDescription;
            }
            // Meta
            viewHolder.meta.setText(metaDescription);
            // Description
            viewHolder.description.setText(program.programDescriptionShort);
            // Time
            String time = program.programStartTimeForDisplay;
            if (time.toLowerCase().endsWith("am") || time.toLowerCase().endsWith("pm")) {
                // Make time smaller
                SpannableString timeSpannable = new SpannableString(time);
                timeSpannable.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), time.length() - 2, time.length(), 0);
                // Set the text of the time
                viewHolder.time.setText(timeSpannable);
            } else {
                viewHolder.time.setText(time);
            }
            // IMDB meta tag
            if (program.imdbRating != null && program.imdbRating > 0) {
                viewHolder.imdb.setText(program.imdbRating.toString());
                viewHolder.imdb.setVisibility(View.VISIBLE);
            } else {
                viewHolder.imdb.setVisibility(View.GONE);
            }

            /*
                FILL IN DATA BASED ON STATE
             */

            // Has broadcast ended?
            if (program.hasBroadcastEnded()) {
                // Description
                viewHolder.description.setVisibility(View.GONE);
                // Text
                viewHolder.time.setTextColor(textColorEnded);
                viewHolder.title.setTextColor(textColorEnded);
                viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                viewHolder.title.setTypeface(null, Typeface.NORMAL);
                viewHolder.meta.setTextColor(textColorEnded);
                // Bar
                viewHolder.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(900));
                // Progress
                viewHolder.progressBackground.setVisibility(View.GONE);

            } else {
                // Show description if it exists
                if (program.isBroadcastAiringNow()) {
                    // Description
                    if (program.programDescriptionShort == null || program.programDescriptionShort.trim().equals("")) {
                        viewHolder.description.setVisibility(View.GONE);
                    } else {
                        viewHolder.description.setVisibility(View.VISIBLE);
                    }
                    // Text
                    viewHolder.time.setTextColor(textColorActive);
                    viewHolder.title.setTextColor(textColorActive);
                    viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeHeader);
                    viewHolder.title.setTypeface(null, Typeface.BOLD);
                    viewHolder.meta.setTextColor(textColorMeta);
                    // Bar
                    viewHolder.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(program.programType));
                    // Progress
                    long total = program.programEndTimeInMs - program.programStartTimeInMs;
                    long current = System.currentTimeMillis() - program.programStartTimeInMs;
                    // Progress is the elapsed share of the broadcast clamped to 0..1; e.g. 30
                    // minutes into a 60 minute show gives 0.5, which is half of maxWidthProgress.
                    double progress = current / (total * 1d);
                    if (progress > 1d) {
                        progress = 1d;
                    } else if (progress < 0d) {
                        progress = 0d;
                    }
                    // Adjust view
                    int newWidth = (int) (maxWidthProgress * progress);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.progressBackground.getLayoutParams();
                    layoutParams.width = newWidth;
                    viewHolder.progressBackground.setLayoutParams(layoutParams);
                    viewHolder.progressBackground.setVisibility(View.VISIBLE);
                    // The progress view's background must be a GradientDrawable so its color can
                    // be tinted per program type.
                    GradientDrawable background = (GradientDrawable) viewHolder.progressBackground.getBackground();
                    background.setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColorLight(program.programType)));
                } else {
                    // Description
                    viewHolder.description.setVisibility(View.GONE);
                    // Text
                    viewHolder.time.setTextColor(textColorFuture);
                    viewHolder.title.setTextColor(textColorFuture);
                    viewHolder.title.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeLarge);
                    viewHolder.title.setTypeface(null, Typeface.NORMAL);
                    viewHolder.meta.setTextColor(textColorMeta);
                    // Bar
                    viewHolder.typeColorBar.setBackgroundResource(UiHelper.getProgramTypeColor(program.programType));
                    // Progress
                    viewHolder.progressBackground.setVisibility(View.GONE);
                }
            }

            /*
                ALIGN THE VIEW
                Variable spacing depending on the item in the list
             */

            // Get the correct padding depending on the size
            if (position == (getCount() - 1)) {
                rowView.setPadding(rowView.getPaddingLeft(), rowView.getPaddingTop(), rowView.getPaddingRight(), marginBaseline);
            } else if (position == 0) {
                rowView.setPadding(rowView.getPaddingLeft(), marginBaseline, rowView.getPaddingRight(), 0);
            } else {
                rowView.setPadding(rowView.getPaddingLeft(), marginHalf, rowView.getPaddingRight(), 0);
            }

            // Return the view
            return rowView;
        }

    }
}
