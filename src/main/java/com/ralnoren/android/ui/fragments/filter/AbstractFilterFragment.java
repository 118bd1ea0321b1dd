package com.ralnoren.android.ui.fragments.filter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.squareup.picasso.Picasso;
import com.ralnoren.android.R;
import com.ralnoren.android.ads.mediation.AdSpaceType;
import com.ralnoren.android.ads.mediation.AdsFacade;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramMedia;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.DataCache;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.AbstractListViewFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.ActionBarHelper;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TimePickerListView;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.Logger;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Filter fragment.
 * Lets the user select a day, to show the broadcasts of that day for this program type.
 * See also {@link FilterType}
 * Uses {@link TimePickerListView} to provide the day selector and connected actions back to this
 * fragment (for example, what happens when a day is selected).
 */
public class AbstractFilterFragment
        extends AbstractListViewFragment<TimePickerListView, AbstractFilterFragment.FilterDataAdapter>
{
    /**
     * Several constants share one integer code, so the top-list, live-only and new-only variants
     * fetch, colour and place ads exactly like their base type. They differ only in the list type
     * and the client-side filtering done in refreshData.
     */
    public enum FilterType {
        MOVIES(100),
        MOVIES_TOP_LIST(100),
        SPORTS(200),
        SPORTS_ONLY_LIVE(200),
        SERIES(300),
        SERIES_ONLY_NEW(300),
        REALITY(400),
        DOCS(500),
        ENTERTAINMENT(600),
        KIDS(700),
        ADULT(800),
        OTHER(900);

        private final int typeAsInt;
        FilterType(int typeAsInt)
        {
            this.typeAsInt = typeAsInt;
        }
        public int getTypeInt() {return typeAsInt;}
    }
    // this will be shown when the list is empty
    private View emptyView;
    // current model
    private FilterModel model = null;
    // type of current fragment
    protected FilterType type;
    // layout - extended by others
    protected int layoutFile = R.layout.fragment_page_filter;
    private long currentlySelectedDay = 0;
    private Drawable iconNew;
    private Drawable iconLive;
    // padding / margins
    private static int marginHalf;
    /**
     * These are static, so every instance shares them. ViewHolder reads marginHalf, so it must be
     * set in onCreateView before any row is built.
     */
    private static int marginBaseline;

    protected AdsFacade adsFacade;

    /**
     * Remembers the broadcast that was opened. When the user comes back from the program page,
     * updateUI uses it to place the ad near that row.
     */
    private FilterModel.Broadcast scrollDownToItem;

    // first AD should show at position #3 (3 items before the ad)
    private final static int ROWS_BEFORE_FIRST_AD_POSITION = 3;

    // used to skip refreshing ad if user just changed item/program page
    public static boolean skipAdRefreshOnResume = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState, layoutFile);

        // Subclasses must assign type before the view is created. Every later step depends on it:
        // ad space, title, API filter and row colours.
        if (type == null) {
            throw new IllegalStateException("Type not set - are you setting type in the constructor?");
        }

        if (v == null) {
            return null;
        }

        // prepare the ad for this view
        switch(type.getTypeInt())
        {
            case 100:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.MOVIES);
                break;
            case 200:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.SPORTS);
                break;
            case 300:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.SERIES);
                break;
            case 400:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.REALITY);
                break;
            case 500:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.DOCS);
                break;
            case 600:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.ENTERTAINMENT);
                break;
            case 700:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.KIDS);
                break;
            case 800:
            case 900:
            default:
                adsFacade = new AdsFacade(getActivity(), AdSpaceType.OTHER);
        }

        // get resources
        Resources res = getResources();

        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // set title only if there is an action bar
        if (actionBar != null) {
            ActionBarHelper.setActionBarShowTitle(actionBar, true);
            actionBar.setTitle(UiHelper.getProgramTypeMenuString(res, type));
            actionBar.setSubtitle(null);
        }

        // set the adapter
        setDataAdapter(new FilterDataAdapter(getActivity().getApplicationContext()));

        // get some resources
        marginHalf = res.getDimensionPixelSize(R.dimen.margin_half);
        marginBaseline = res.getDimensionPixelSize(R.dimen.margin_baseline);
        iconNew = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_new);
        iconLive = ContextCompat.getDrawable(getContext(), R.drawable.ic_tag_live);

        // fetch "no data found" view
        emptyView = v.findViewById(R.id.empty_view);

        // set the "add to reminders" option on long tap
        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
            {
                menu.add(AbstractBaseFragment.CONTEXT_MENU.FILTER_PAGE.ordinal(), 0, 0, R.string.activity_context_reminder);
            }
        });

        // day selection in the time picker
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // set the currently selected day
                Long newDay = (Long) v.getTag();
                // The tag must be a Long. It is unboxed for this comparison, so a null tag throws
                // here. Selecting the day already shown does nothing, so it causes no reload and
                // no new ad request.
                if (newDay != currentlySelectedDay)
                {
                    currentlySelectedDay = newDay;
                    // when changing the offset, scroll view to the top
                    listView.setSelection(0);
                    refreshData();
                    adsFacade.requestBannerAd();
                }
            }
        });
        // The day is an offset from today, so 0 means today. It is narrowed to int for the picker
        // and TimeHelper.
        listView.setSelectedTimeIndex((int) currentlySelectedDay);

        // set the item click events
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // selected broadcast
                FilterModel.Broadcast broadcast = (FilterModel.Broadcast) parent.getItemAtPosition(position);

                if (broadcast == null) {
                    return;
                }
                // Ad rows have no program behind them, so they never open a program page.
                if(broadcast.rowType == RowType.INLINE_AD)
                {
                    Logger.i("AbstractFilterFragment :: onItemClick :: clicked on a ad.");
                    return;
                }

                // transform FilterModel.Broadcast -> ProgramModel
                ArrayList<ProgramModel> items = new ArrayList<>();
                int idx = 0;

                // go through and collect all items
                int auxcount = dataAdapter.getCount();
                // This builds a list of every non-ad row, so the program page can swipe between
                // broadcasts in the same order the list shows them.
                for(int i=0; i<auxcount; i++)
                {
                    FilterModel.Broadcast auxBroadcast = dataAdapter.getItem(i);
                    if(auxBroadcast == null)
                        continue;
                    if(auxBroadcast.rowType == RowType.INLINE_AD)
                        continue;

                    // actual model
                    ProgramModel program = new ProgramModel();
                    program.programId = auxBroadcast.programId;
                    program.programType = type.getTypeInt();
                    program.programStart = auxBroadcast.programStart;
                    program.programEnd = auxBroadcast.programEnd;
                    // Milliseconds are converted to whole minutes, truncated. For example, a span
                    // of 5,400,000 ms gives 90.
                    program.programDuration = (int) ((program.programEnd - program.programStart) / 1000 / 60);
                    program.programIsLive = auxBroadcast.programIsLive;
                    program.programIsNew = auxBroadcast.programIsNew;
                    program.media.addAll(auxBroadcast.media);
                    program.channels.addAll(auxBroadcast.channels);
                    program.programTitle = auxBroadcast.programTitle;
                    program.genre = auxBroadcast.genres;

                    // update the list
                    items.add(program);
                }

                // now go through and collect the "active" index
                for( int i = 0; i < items.size(); i++ ){
                    ProgramModel program = items.get(i);

                    // Both start time and id must match, because the same program can air more
                    // than once in a day. If nothing matches, idx stays 0 and the first program
                    // opens.
                    if( program.programStart == broadcast.programStart && program.programId.equals(broadcast.programId) ){
                        idx = i;
                        break;
                    }
                }

                // used when popping program fragment back to this
                // don't scroll back up
                scrollDownToItem = broadcast;

                // load actual page
                ProgramPageFragment f = new ProgramPageFragment();
                final Bundle args = new Bundle();
                // current index
                args.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, idx);
                // list of programs
                args.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, items);
                f.initWithBundle(args);

                getOnFragmentChangeListener().pushFragment(f, null, true);
                // This is set after the push. The onResume that follows the return from the
                // program page then keeps the current banner instead of loading a new one.
                skipAdRefreshOnResume = true;

            }
        });

        // set option menu (click on profile)
        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // call this to refresh the "Mon/Tue/..." selector that
        // lets you see details for days forward in time
        listView.recreateTimePickerButtons();

        // refresh data
        refreshData();

        // The flag is static, so one skipped refresh is shared by all instances. It is cleared on
        // every resume, which means it suppresses only a single refresh.
        if( adsFacade!=null && !skipAdRefreshOnResume ) {
            adsFacade.requestBannerAd(true);
        }
        skipAdRefreshOnResume = false;
    }

    /*
     * Context menu selection
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // "add to reminders" in the context menu for this type
        if (item.getGroupId() == AbstractBaseFragment.CONTEXT_MENU.FILTER_PAGE.ordinal() && item.getItemId() == 0) {

            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
            // The menu position counts one row more than the adapter index, so 1 is subtracted. A
            // position of 0 would give index -1.
            FilterModel.Broadcast model = dataAdapter.getItem(info.position - 1);

            if (model == null || model.rowType == RowType.INLINE_AD) {
                return true;
            }
            // get notification item, based on the program type
            final NotificationItem programNotificationItem = model.getNotificationItem(type.getTypeInt());

            // show reminder dialog & add to watchlist when confirmed
            NotificationsHelper.showRemindersDialog(getActivity(), programNotificationItem, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // track event
                    AnalyticsHelper.trackEvent(getActivity(), "UserAddedToReminders", "LongPressFilterPage", String.format("%s (%s)", programNotificationItem.title, programNotificationItem.programId), null);
                    // The watchlist call takes times in seconds, so the millisecond values are
                    // divided by 1000.
                    ApiUserFacade.getInstance().user.addToWatchlist(programNotificationItem.programId, programNotificationItem.timeOfProgramStart / 1000, (programNotificationItem.timeOfProgramStart - programNotificationItem.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000, ApiUserFacade.getInstance().getUser().getCurrentDeviceId(), -1);
                }
            });

            return true;
        }
        return super.onContextItemSelected(item);
    }

    /*
     * Define action menu
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // inflate the menu and show the search icon
        inflater.inflate(R.menu.menu_fragment, menu);

        MenuItem searchIcon = menu.findItem(R.id.menu_search);
        if (searchIcon != null)  {
            searchIcon.setVisible(true);
        }

        // set the profile click event
        MenuItem menuProfile = menu.findItem(R.id.menu_profile);
        menuProfile.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                getOnFragmentChangeListener().toggleRightNavigationDrawer();
                return true;
            }
        });
    }

    /**
     * Start loading data
     */
    @Override
    protected void refreshData()
    {
        // reset the "no data" message
        emptyView.setVisibility(View.GONE);

        // show loading
        showLoadingView();

        // terminate any inflight requests
        final String listType = (type == FilterType.MOVIES_TOP_LIST)?"top":"all";
        // In-flight broadcast requests are cancelled first, so a slower response for the
        // previously selected day cannot overwrite this day's list.
        ApiFacade.getInstance().broadcast.cancelAll();

        // fetch data for this day
        ApiFacade.getInstance().broadcast.getFilterBroadcasts(getActivity(), type.getTypeInt() + "", listType, ApiUserFacade.getInstance().getUser().getProviderId(), TimeHelper.getStartOfDayInMs((int) currentlySelectedDay), TimeHelper.getEndOfDayInMs((int) currentlySelectedDay) - 1, new Response.Listener<FilterModel>() {
            @Override
            public void onResponse(FilterModel response) {

                // not attached to the UI
                if (!isAdded())
                    return;

                // These filters change the response in place, before it becomes the model. The top
                // list drops ended broadcasts, and the live and new variants keep only matching
                // rows.
                if(type == FilterType.MOVIES_TOP_LIST)
                    response.removeEndedBroadcasts();
                else if(type == FilterType.SPORTS_ONLY_LIVE)
                    response.filterLiveSportsEvents();
                else if(type == FilterType.SERIES_ONLY_NEW)
                    response.filterNewEpisodes();
                model = response;
                // This marks that an attempt finished, even on error, so the base class can tell
                // the state "still loading" apart from "loaded but empty".
                didTryToDownload = true;

                updateUI();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // activity is gone
                if (getActivity() == null)
                    return;
                if (!isAdded())
                    return;

                // A null model makes updateUI show the error view instead of the empty view.
                model = null;
                didTryToDownload = true;
                updateUI();
            }
        });
    }

    @Override
    protected void updateUI()
    {
        // avoids null pointer when activity destroys
        if (!shouldUpdateUI()) {
            return;
        }

        if (model != null)
        {
            // hide the "no data found" view
            emptyView.setVisibility(View.GONE);

            // The adapter is rebuilt from the model every time. Ad rows never live in the model,
            // so an ad is inserted again on each update.
            dataAdapter.clear();

            if (!model.broadcasts.isEmpty())
            {
                // start by removing the broadcasts that ended
                Iterator<FilterModel.Broadcast> iterator = model.broadcasts.iterator();
                long now = System.currentTimeMillis();
                while(iterator.hasNext()){

                    FilterModel.Broadcast item = iterator.next();

                    // Ended broadcasts are removed from the model itself, so a later updateUI call
                    // starts from the already pruned list. The list can end up empty here, and
                    // then no rows are added, but the ad row can still be.
                    if(now > item.programEnd)
                        iterator.remove();
                }

                // add new items to list
                int broadcastingPosition = -1;
                for (int i=0, l=model.broadcasts.size(); i<l; i++)
                {
                    // reference to the broadcast
                    FilterModel.Broadcast broadcast = model.broadcasts.get(i);

                    // do we need to "scroll down" to an item
                    if (scrollDownToItem != null && scrollDownToItem.programId.equals(broadcast.programId) && scrollDownToItem.programStart == broadcast.programStart) {
                        // If several rows match, the last matching index wins. The marker is
                        // cleared right after this loop, so it applies to one update only.
                        broadcastingPosition = i;
                    }

                    // add to list
                    dataAdapter.add(broadcast);
                }

                // clear the scroll thingie
                scrollDownToItem = null;

                // add an ad row to the list
                if ( AdsFacade.areAdsEnabled() )
                {
                    // if we have a broadcasting item, then create an actual value for this
                    int adsPosition = ROWS_BEFORE_FIRST_AD_POSITION;
                    // If the opened broadcast is found, the ad goes two rows below it. For
                    // example, index 5 gives position 7.
                    if( broadcastingPosition > -1 ){

                        // place the ad 2 items below the broadcasting item
                        adsPosition = broadcastingPosition + (ROWS_BEFORE_FIRST_AD_POSITION - 1);
                    }
                    // if the user scrolled down a bit, then place the ad 2 items below the first visible one
                    else if( listView.getLastVisiblePosition() > ROWS_BEFORE_FIRST_AD_POSITION - 2 ) {

                        adsPosition = listView.getFirstVisiblePosition() + (ROWS_BEFORE_FIRST_AD_POSITION - 1);
                    }

                    // always make sure we insert after the "first ad" position
                    if( adsPosition < ROWS_BEFORE_FIRST_AD_POSITION )
                        adsPosition = ROWS_BEFORE_FIRST_AD_POSITION;

                    // create a ad Broadcast model
                    FilterModel.Broadcast adBroadcast = new FilterModel.Broadcast();
                    adBroadcast.rowType = RowType.INLINE_AD;
                    // When there are fewer rows than the target index, the ad is appended, because
                    // insert would be out of range.
                    if(adsPosition > dataAdapter.getCount()){
                        dataAdapter.add(adBroadcast);
                    }else {
                        dataAdapter.insert(adBroadcast, adsPosition);
                    }
                }

                dataAdapter.notifyDataSetChanged();
                showContentView();
            }
            else
            {
                // there are no broadcasts, dispatch a move event to the list;
                // guarded against IndexOutOfBoundsException

                try {
                    // A synthetic move event with zero times and coordinates is sent to the list.
                    // It is wrapped because the list can throw IndexOutOfBoundsException while it
                    // holds no rows.
                    long downTime = 0;
                    long eventTime = 0;
                    int metaState = 0;
                    float x = 0.0f;
                    float y = 0.0f;

                    MotionEvent motionEvent = MotionEvent.obtain(downTime, eventTime, MotionEvent.ACTION_MOVE, x, y,metaState);

                    listView.dispatchTouchEvent(motionEvent);
                }
                catch (IndexOutOfBoundsException e){
                    // nothing
                }

                this.hideAllViews();
                emptyView.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            showErrorView();
        }
    }

    /**
     * Movies have posters
     * Everything else has an art cover
     * @return boolean
     */
    private boolean programTypeHasPosterImage()
    {
        // This checks the shared code, not the constant, so MOVIES_TOP_LIST also shows posters.
        return type.getTypeInt() == 100;
    }

    /**
     * This fragment type has a FAB in bottom right corner
     * @return boolean
     */
    private boolean hasFab()
    {
        // Only the sports and series types reserve extra bottom space on the last row for the
        // floating button.
        return type == FilterType.SPORTS_ONLY_LIVE
                || type == FilterType.SPORTS
                || type == FilterType.SERIES_ONLY_NEW
                || type == FilterType.SERIES;
    }

    /**
     * The holder is stored as the row's tag. A view with no tag, such as the ad row, is never
     * reused as a broadcast row.
     */
    private static class ViewHolder {
        ImageView programImagePoster;
        ImageView programImageArt;
        TextView title;
        TextView time;
        TextView meta;
        View colorBar;
        View colorProgress;
        View imdbContainer;
        TextView imdbRating;
        TextView imdbLabel;

        ViewHolder(View view) {
            programImagePoster = view.findViewById(R.id.program_image_poster);
            programImageArt = view.findViewById(R.id.program_image_art);
            title = view.findViewById(R.id.program_title);
            title.setCompoundDrawablePadding(marginHalf);
            time = view.findViewById(R.id.program_time);
            meta = view.findViewById(R.id.program_meta);
            colorBar = view.findViewById(R.id.program_row_bar);
            colorProgress = view.findViewById(R.id.program_row_progress);
            imdbContainer = view.findViewById(R.id.program_imdb_container);
            imdbRating = view.findViewById(R.id.program_imdb_rating);
            imdbLabel = view.findViewById(R.id.program_imdb_label);
        }
    }

    /**
     * The adapter takes the data model and converts it into UI elements
     */
    public class FilterDataAdapter extends ArrayAdapter<FilterModel.Broadcast>
    {
        private LayoutInflater layoutInflater;
        private View adRow;
        private String labelEpisode;
        private String labelSeason;
        private String labelOn;
        private int posterHeight;
        private int fanartHeight;
        private int maxWidthProgress;
        // default placeholder image bitmap
        private final Bitmap placeholderBitmap;
        private final BitmapDrawable placeholderDrawable;
        private int imdbDefaultColor;
        private int imdbGoodMovieColor;

        FilterDataAdapter(Context context) {
            super(context, R.layout.list_filter_row);

            // get resources
            layoutInflater = getActivity().getLayoutInflater();
            Resources res = getResources();
            labelEpisode = res.getString(R.string.list_rows_episode);
            labelSeason = res.getString(R.string.list_rows_season);
            labelOn = res.getString(R.string.list_rows_connecting_word);
            posterHeight = res.getDimensionPixelSize(R.dimen.filter_image_poster_height);
            fanartHeight = res.getDimensionPixelSize(R.dimen.filter_image_fanart_height);
            // The progress bar's full width is computed ahead of layout: screen width minus the
            // baseline margin and the poster width.
            maxWidthProgress = res.getDisplayMetrics().widthPixels - res.getDimensionPixelSize(R.dimen.margin_baseline) - res.getDimensionPixelSize(R.dimen.filter_image_poster_width);

            // loading the placeholder bitmap
            placeholderBitmap = DataCache.getStaticImage("covers/small_placeholder_program_image@2x.png", getActivity().getAssets());
            placeholderDrawable = new BitmapDrawable(getResources(), placeholderBitmap);

            // IMDb rating colours
            imdbDefaultColor = ContextCompat.getColor(getContext(), R.color.text_imdb_default);
            imdbGoodMovieColor = ContextCompat.getColor(getContext(), R.color.text_imdb_good_movie);
        }

        @Override
        public int getViewTypeCount() {
            // There is one view type per RowType constant. Together with getItemViewType, this
            // keeps the recycler from handing an ad view to a broadcast row.
            return RowType.values().length;
        }

        @Override
        public int getItemViewType(int position) {
            // Items must be non-null with a rowType set, or this call throws.
            return getItem(position).rowType.ordinal();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            FilterModel.Broadcast broadcast = getItem(position);

            // missing item or an AD: build the ad row
            if (broadcast == null || broadcast.rowType == RowType.INLINE_AD) {
                // Only one ad view exists per adapter. It is inflated and requested once, then
                // returned for every ad position.
                if( adRow==null ){
                    adRow = layoutInflater.inflate( R.layout.ad_panorama, null );
                    adsFacade.setup(adRow);
                    adsFacade.requestBannerAd();
                }
                return adRow;
            }

            ViewHolder h;
            View v = convertView;

            // A recycled view without a holder tag is not a broadcast row, so a fresh row is
            // inflated instead.
            if (v == null || v.getTag() == null) {
                // inflate and get dom references
                v = layoutInflater.inflate(R.layout.list_filter_row, null);
                h = new ViewHolder(v);

                // set the colour code - for the left "bar" of the row
                h.colorBar.setBackgroundResource(UiHelper.getProgramTypeColor(type.getTypeInt()));

                // set the colour for the progress bar - based on the set program type
                GradientDrawable drawable = (GradientDrawable) h.colorProgress.getBackground();
                drawable.setColor(ContextCompat.getColor(getContext(), UiHelper.getProgramTypeColorLight(type.getTypeInt())));

                // get row properties
                android.view.ViewGroup.LayoutParams barLayout = h.colorBar.getLayoutParams();
                android.view.ViewGroup.LayoutParams progressLayout = h.colorProgress.getLayoutParams();

                // update the image row heights for the row-bar and the progress bar
                if (programTypeHasPosterImage()) {
                    barLayout.height = posterHeight;
                    progressLayout.height = posterHeight;
                } else {
                    barLayout.height = fanartHeight;
                    progressLayout.height = fanartHeight;
                }
                h.colorBar.setLayoutParams(barLayout);
                h.colorProgress.setLayoutParams(progressLayout);

                // append holder for later
                v.setTag(h);

            } else {
                h = (ViewHolder) v.getTag();
            }

            // figure out if to show left-side-progress+bar
            // and set the ratio - based on the "now" and program start stop

            // get the datetime right now
            long currentTime = System.currentTimeMillis();
            long programStart = broadcast.programStart;
            long programDuration = broadcast.programEnd - programStart;

            // if we are in the timing
            if (programStart < currentTime && broadcast.programEnd > currentTime) {

                // calculate the proportion offset
                double program_position = currentTime - programStart;
                // The ratio is the elapsed share of the broadcast. For example, 30 minutes into a
                // 120-minute broadcast gives 0.25, which is a quarter of maxWidthProgress.
                double program_ratio = program_position / ((double) programDuration * 1.0);
                // make sure we can't "overflow" the ratio
                if (program_ratio > 1) {
                    program_ratio = 1;
                } else if (program_ratio < 0) {
                    program_ratio = 0;
                }

                // We need to calculate the real width before its rendered
                // we do that by using the full width - margins - poster width
                double newWidth = maxWidthProgress * program_ratio;

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) h.colorProgress.getLayoutParams();
                lp.width = (int) newWidth;

                h.colorProgress.setLayoutParams(lp);

                // also make sure we are visible!
                h.colorBar.setVisibility(View.VISIBLE);
                h.colorProgress.setVisibility(View.VISIBLE);
            } else {
                h.colorBar.setVisibility(View.INVISIBLE);
                h.colorProgress.setVisibility(View.INVISIBLE);
            }

            // hide both image views by default, the matching one is shown below
            h.programImagePoster.setVisibility(View.GONE);
            h.programImageArt.setVisibility(View.GONE);

            // program image - based on program settings
            if (programTypeHasPosterImage())
            {
                ProgramMedia media = broadcast.getMediaByType(ProgramMedia.MediaType.POSTER);
                // we have an image
                if (media != null && media.mediaUrl != null && !media.mediaUrl.equals("")) {
                    Picasso.get().load(media.mediaUrl).placeholder( placeholderDrawable ).into(h.programImagePoster);
                }
                // no image, cancel Picasso - to avoid Picasso setting an old image
                else {
                    // The pending load is cancelled, so a recycled row does not receive a late
                    // image meant for its previous broadcast.
                    Picasso.get().cancelRequest(h.programImagePoster);
                    h.programImagePoster.setImageBitmap(placeholderBitmap);
                }
                // make sure the poster view is visible
                h.programImagePoster.setVisibility(View.VISIBLE);
            }
            else {
                ProgramMedia fanartMedia = broadcast.getMediaByType(ProgramMedia.MediaType.FANART);
                // we have an image
                if (fanartMedia != null && fanartMedia.mediaUrl != null && !fanartMedia.mediaUrl.equals("")) {
                    // Fan art is cropped to a fixed 120 by 120 square before display.
                    Picasso.get().load(fanartMedia.mediaUrl).resize(120, 120).centerCrop().into(h.programImageArt);
                }
                // no image, cancel Picasso - to avoid Picasso setting an old image
                else {
                    Picasso.get().cancelRequest(h.programImageArt);
                    h.programImageArt.setImageBitmap(null);
                }
                // make sure the art view is visible
                h.programImageArt.setVisibility(View.VISIBLE);
            }

            // program title
            h.title.setText(broadcast.programTitle);
            // -- including icons
            if (broadcast.programIsLive)
                h.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconLive, null);
            else if (broadcast.programIsNew)
                h.title.setCompoundDrawablesWithIntrinsicBounds(null, null, iconNew, null);
            else
                h.title.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // start/end times
            // format time with AM/PM indicator (if any) + channel names
            String startTime = TimeHelper.format(broadcast.programStart, TimeHelper.Format.ONLY_TIME);
            String endTime = TimeHelper.format(broadcast.programEnd, TimeHelper.Format.ONLY_TIME);

            // format the string depending on AM/PM
            if (startTime.toLowerCase().endsWith("am") || startTime.toLowerCase().endsWith("pm"))
            {
                SpannableString spanStartTime = new SpannableString(startTime);
                spanStartTime.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), startTime.length() - 2, startTime.length(), 0);
                SpannableString spanEndTime = new SpannableString(endTime);
                spanEndTime.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), endTime.length() - 2, endTime.length(), 0);

                h.time.setText( TextUtils.concat(spanStartTime, " - ", spanEndTime, " ", labelOn, " ", broadcast.getChannels()) );
            } else {
                h.time.setText( String.format("%s - %s %s %s", startTime, endTime, labelOn, broadcast.getChannels()) );
            }

            // genre
            h.meta.setText(broadcast.genreNames());
            // The genre line is hidden when empty. It may still be replaced by the episode text
            // below, which shows it again.
            if (h.meta.getText().equals("")) {
                h.meta.setVisibility(View.GONE);
            } else {
                h.meta.setVisibility(View.VISIBLE);
            }

            // hide imdb by default!
            h.imdbContainer.setVisibility(View.GONE);

            // meta data - episode number or imdb
            if (type.getTypeInt() == 100)
            {
                // get the rating by source
                ProgramRating rating = broadcast.getRatingBySource(ProgramRating.RatingType.IMDB);

                // if the rating is greater than 0, show it
                if (rating != null && rating.ratingScore > 0) {
                    h.imdbRating.setText(rating.getRatingScore());
                    h.imdbContainer.setVisibility(View.VISIBLE);

                    // set the colour based on the rating
                    if (rating.ratingScore >= 7f) {
                        h.imdbRating.setTextColor(imdbGoodMovieColor);
                        h.imdbLabel.setBackgroundColor(imdbGoodMovieColor);
                    } else {
                        h.imdbRating.setTextColor(imdbDefaultColor);
                        h.imdbLabel.setBackgroundColor(imdbDefaultColor);
                    }
                }
            }
            // if this was a tv show; always append series if this is included
            else if (broadcast.programEpisodeNumber > 0)
            {
                String metaLabel = labelEpisode + " " + broadcast.programEpisodeNumber;
                // The season is added only when it is positive. For example, season 1, episode 17
                // reads as the season label, then "1 - ", then the episode label and 17.
                if (broadcast.programEpisodeSeason > 0) {
                    // prepend season (E:17 -> S:1 E:17)
                    metaLabel = labelSeason + " " + broadcast.programEpisodeSeason + " - " + metaLabel;
                }
                h.meta.setText(metaLabel);
                h.meta.setVisibility(View.VISIBLE);
            }

            // handle top and bottom offset
            if( position == getCount()-1 ){
                // this is the last row
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), marginBaseline);
            } else if( position == 0 ){
                // this is first row - add padding to "top"
                v.setPadding(v.getPaddingLeft(), marginBaseline, v.getPaddingRight(), 0);
            } else {
                v.setPadding(v.getPaddingLeft(), marginHalf, v.getPaddingRight(), 0);
            }

            // handle the bottom FAB
            if( hasFab() ){

                // last item in list handle the extra height needed for potential FAB
                if (position == getCount() - 1) {
                    // The last row's bottom padding is ten times the baseline margin, so the
                    // floating button does not cover it. This overrides the padding set just
                    // above.
                    v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), marginBaseline * 10);
                }
            }

            return v;
        }
    }
}
