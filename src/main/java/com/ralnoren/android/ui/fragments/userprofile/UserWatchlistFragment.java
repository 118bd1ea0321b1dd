/*
 * Shows the user's watchlist programs grouped under day headers, fetched on every resume and
 * whenever the right menu opens. refreshData rebuilds userWatchlist as one flat list that mixes
 * String header labels and Watchlist items. The adapter and the item decoration both read that
 * shared list and tell the row kinds apart with instanceof. Each program row lets the user pick
 * and add a reminder, remove a reminder, or open the program page. Any change to userWatchlist
 * must be followed by notifyDataSetChanged before the RecyclerView reads the list again.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import android.graphics.Rect;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralnoren.android.R;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.api.user.model.Watchlist;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.fragments.AbstractBaseFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.ui.util.UiHelper;
import com.ralnoren.android.ui.widget.TopAlignSuperscriptSpan;
import com.ralnoren.android.util.AnalyticsHelper;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment that shows a list of the programs that a user has saved to his watchlist
 */
public class UserWatchlistFragment extends AbstractBaseFragment {

    /**
     * Mixed list: String entries are day labels and Watchlist entries are programs, and each label
     * sits directly before the items it groups. It is created in onCreateView, so the fetch
     * callbacks rely on onCreateView having run first.
     */
    private List<Object> userWatchlist;

    private View loadingView;
    private View emptyView;

    private RecyclerView recyclerView;

    @Override
    public View onCreateView(final LayoutInflater pInflater, final ViewGroup pContainer, final Bundle pSavedInstanceState) {
        View view = super.onCreateView(pInflater, pContainer, pSavedInstanceState, R.layout.fragment_user_watchlist);

        userWatchlist = new ArrayList<>();

        loadingView = view.findViewById(R.id.loading_container);
        emptyView = view.findViewById(R.id.empty_view);

        recyclerView = (RecyclerView) view.findViewById(R.id.content_list);

        recyclerView.setLayoutManager(new LinearLayoutManager(this.getActivity(), LinearLayoutManager.VERTICAL, false));
        // The adapter reads userWatchlist directly instead of keeping its own copy, so it shows
        // whatever refreshData last built.
        recyclerView.setAdapter(new WatchlistDataAdapter());
        recyclerView.setHasFixedSize(true);

        // Base spacing unit used by the item decoration below.
        final int marginBaseline = getResources().getDimensionPixelSize(R.dimen.margin_baseline_legacy);

        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {

            @Override
            public void getItemOffsets(Rect pOutRect, View pView, RecyclerView pParent, RecyclerView.State pState) {
                final int position = pParent.getChildAdapterPosition(pView);
                // position is NO_POSITION (-1) for a view being removed; such a view gets no offsets.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                // The first row gets one baseline of top spacing, every later header five
                // baselines above it, and the last row five baselines below it. For example, with
                // a 10 px baseline a header at index 3 gets 50 px on top. Index 0 is always a
                // header because the first kept item always emits a label.
                final boolean isForDayLabel = userWatchlist.get(position) instanceof String;

                if (position == 0) {
                    pOutRect.top = marginBaseline;
                } else if (isForDayLabel) {
                    pOutRect.top = marginBaseline * 5;
                } else if (position == userWatchlist.size() - 1) {
                    pOutRect.bottom = marginBaseline * 5;
                }
            }
        });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshData();
    }

    private void refreshData() {
        // Only the empty and loading views are switched here; the recycler keeps showing its old
        // rows until the response replaces them.
        emptyView.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // retrieve watchlist from API
        ApiUserFacade.getInstance().user.getWatchlist(false, new Response.Listener<List<Watchlist>>() {

            @Override
            public void onResponse(List<Watchlist> response) {
                if (!isAdded()) {
                    return;
                }

                // The list is cleared and rebuilt from scratch on every response, so no item from
                // an earlier fetch can remain.
                userWatchlist.clear();

                // previousLabel carries the last emitted header across loop iterations and decides
                // when a new header is needed.
                String label = null;
                String previousLabel = null;
                String labelAiring = getString(R.string.program_airing);

                // A header is added only when the label differs from the previous one, so grouping
                // follows the response order. Items labelled A, A, B, A produce A, item, item, B,
                // item, A, item, which repeats header A.
                for (Watchlist item : response) {

                    // only add items that have not finished airing yet
                    if (item.endTime * 1000L < System.currentTimeMillis()) {
                        continue;
                    }

                    // the day header shows a separate text for currently airing programs
                    if (item.startTime * 1000L < System.currentTimeMillis() && item.endTime * 1000L > System.currentTimeMillis()) {
                        // A program counts as airing when its start (in seconds, scaled by 1000L)
                        // is already past and its end is not; such items get the shared airing
                        // label instead of a day label.
                        label = labelAiring;
                    } else {
                        label = TimeHelper.formatDayFromToday(TimeHelper.getDayOfTimeInMs(item.startTime * 1000L));
                    }

                    if (previousLabel == null || !previousLabel.equals(label)) {
                        userWatchlist.add(label);

                        previousLabel = label;
                    }

                    userWatchlist.add(item);
                }

                // The adapter is notified only after the whole list is rebuilt, so it never reads
                // a half-filled list.
                recyclerView.getAdapter().notifyDataSetChanged();

                loadingView.setVisibility(View.GONE);

                // The list is empty when the response had no items or every item had already
                // finished airing.
                if (userWatchlist.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On error the list is emptied and shown as an empty watchlist.
                if (!isAdded()) {
                    return;
                }

                userWatchlist.clear();
                recyclerView.getAdapter().notifyDataSetChanged();
                loadingView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
            }
        });

    }

    @Override
    protected void onInternalEvent(INTERNAL_EVENT pEvent) {
        if (pEvent == INTERNAL_EVENT.RIGHT_MENU_OPENED) {
            refreshData();
        }
    }

    private static class WatchlistViewHolder extends RecyclerView.ViewHolder {
        public View     container;
        public TextView title;
        public TextView time;
        public TextView episodeInfo;
        public View     iconNew;
        public View     iconLive;
        public View     alarmInactive;
        public View     alarmActive;
        public View     divider;

        public WatchlistViewHolder(View pView) {
            super(pView);

            container = pView.findViewById(R.id.clickable_container);
            time = (TextView) pView.findViewById(R.id.time);
            title = (TextView) pView.findViewById(R.id.title);
            episodeInfo = (TextView) pView.findViewById(R.id.episode_info);
            iconLive = pView.findViewById(R.id.program_live);
            iconNew = pView.findViewById(R.id.program_new);
            alarmInactive = pView.findViewById(R.id.alarm_inactive);
            alarmActive = pView.findViewById(R.id.alarm_active);
            divider = pView.findViewById(R.id.divider);
        }

    }

    private static class WatchlistDayViewHolder extends RecyclerView.ViewHolder {
        public TextView label;

        public WatchlistDayViewHolder(View pView) {
            super(pView);
            label = (TextView) pView.findViewById(R.id.header);
        }
    }

    /**
     * The inflater, labels and colours are read once, when the adapter is constructed in
     * onCreateView.
     */
    public class WatchlistDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        private String labelSeason  = getString(R.string.list_rows_season);
        private String labelEpisode = getString(R.string.list_rows_episode);

        private int textColorRightNow = ContextCompat.getColor(getContext(), R.color.bg_series_running);
        private int textColorLater    = ContextCompat.getColor(getContext(), R.color.text_contrast);

        @Override
        public int getItemViewType(int pPosition) {
            // View type 1 marks a program row and 0 a header; onCreateViewHolder maps these values
            // back to the matching layout and holder class.
            if (userWatchlist.get(pPosition) instanceof Watchlist) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int getItemCount() {
            return userWatchlist.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            View view;

            if (viewType == 1) {
                view = layoutInflater.inflate(R.layout.list_watchlist_row, parent, false);
                holder = new WatchlistViewHolder(view);
            } else {
                view = layoutInflater.inflate(R.layout.list_watchlist_section_header, parent, false);
                holder = new WatchlistDayViewHolder(view);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder pHolder, int pPosition) {
            if (pHolder instanceof WatchlistDayViewHolder) {
                String label = (String) userWatchlist.get(pPosition);

                WatchlistDayViewHolder dayHolder = (WatchlistDayViewHolder) pHolder;
                dayHolder.label.setText(label);

                // The header is coloured by comparing its text with the airing string, the same
                // text refreshData uses for programs that are currently airing.
                if (label.equals(getString(R.string.program_airing))) {
                    dayHolder.label.setTextColor(textColorRightNow);
                } else {
                    dayHolder.label.setTextColor(textColorLater);
                }
            } else {
                final Watchlist item = (Watchlist) userWatchlist.get(pPosition);
                WatchlistViewHolder holder = (WatchlistViewHolder) pHolder;

                holder.title.setText(item.title);

                // In a 12-hour format the last two characters are turned into a superscript. For
                // example, "9:30 PM" has length 7, so the span covers indices 5 to 7, the "PM".
                String time = TimeHelper.format(item.startTime * 1000L, TimeHelper.Format.ONLY_TIME);
                if (time.toLowerCase().endsWith("am") || time.toLowerCase().endsWith("pm")) {
                    SpannableString superscriptedTime = new SpannableString(time);
                    superscriptedTime.setSpan(new TopAlignSuperscriptSpan(UiHelper.AMPMSIZEFACTOR, UiHelper.AMPMSUPERFACTOR), time.length() - 2, time.length(), 0);

                    holder.time.setText(superscriptedTime);
                } else {
                    holder.time.setText(time);
                }

                // The live marker takes precedence; the new marker is shown only for programs that
                // are not live.
                if (item.isLive == 1) {
                    holder.iconLive.setVisibility(View.VISIBLE);
                    holder.iconNew.setVisibility(View.GONE);
                } else if (item.isNew == 1) {
                    holder.iconLive.setVisibility(View.GONE);
                    holder.iconNew.setVisibility(View.VISIBLE);
                } else {
                    holder.iconLive.setVisibility(View.GONE);
                    holder.iconNew.setVisibility(View.GONE);
                }

                String episodeInfo = "";
                // With season 2 and episode 5 the text becomes "<season label> 2 <episode label>
                // 5". With only an episode, the format starts from an empty string and leaves a
                // leading space, which is trimmed when the text is shown. secondaryInfo is used
                // only when both numbers are 0 or less.
                if (item.season > 0 || item.episode > 0) {
                    if (item.season > 0) {
                        episodeInfo = String.format("%s %s %s", episodeInfo, labelSeason, item.season);
                    }

                    if (item.episode > 0) {
                        episodeInfo = String.format("%s %s %s", episodeInfo.trim(), labelEpisode, item.episode);
                    }
                } else if (item.secondaryInfo != null && !item.secondaryInfo.isEmpty()) {
                    episodeInfo = item.secondaryInfo;
                }

                if (!episodeInfo.isEmpty()) {
                    holder.episodeInfo.setVisibility(View.VISIBLE);
                    holder.episodeInfo.setText(episodeInfo.trim());
                } else {
                    holder.episodeInfo.setVisibility(View.GONE);
                }

                // notify 0 shows the inactive alarm; any other value, including 2, shows the
                // active one.
                if (item.notify == 0) {
                    holder.alarmInactive.setVisibility(View.VISIBLE);
                    holder.alarmActive.setVisibility(View.GONE);
                } else {
                    holder.alarmInactive.setVisibility(View.GONE);
                    holder.alarmActive.setVisibility(View.VISIBLE);
                }
                // The divider is reset on every bind because holders are recycled. It is then
                // hidden when the next row is a header, or when there is no next row, where get
                // throws IndexOutOfBoundsException.
                holder.divider.setVisibility(View.VISIBLE);

                try {
                    if (userWatchlist.get(pPosition + 1) instanceof String) {
                        holder.divider.setVisibility(View.GONE);
                    }
                } catch (IndexOutOfBoundsException e) {
                    holder.divider.setVisibility(View.GONE);
                } catch (Exception e) {
                    // just ignore
                }

                // Click listeners are set again on every bind so they capture the item currently
                // bound, not the one from an earlier bind.
                holder.alarmInactive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // let the user pick a reminder before adding it
                        final NotificationItem notification = item.getNotificationItem();

                        // Nothing changes when the dialog merely opens; the API call and the state
                        // change happen only in the listener handed to the dialog.
                        NotificationsHelper.showRemindersDialog(getActivity(),
                                                                notification,
                                                                new View.OnClickListener() {

                            @Override
                            public void onClick(View pView) {
                                // The event is tracked, then the reminder is sent to the API. The
                                // program start is converted from ms to seconds. The notify time
                                // is the start minus minutesToNotifyBeforeStart multiplied by
                                // TimeHelper.MIN_IN_MS, also divided by 1000.
                                AnalyticsHelper.trackEvent(getActivity(),
                                        "UserAddedToReminders", "WatchlistButton",
                                        String.format("%s (%s)", notification.title, notification.programId), null);

                                // add to watchlist via API
                                ApiUserFacade.getInstance().user.addToWatchlist(notification.programId,
                                                                                     notification.timeOfProgramStart / 1000,
                                                                                     (notification.timeOfProgramStart - notification.minutesToNotifyBeforeStart * TimeHelper.MIN_IN_MS) / 1000,
                                                                                     ApiUserFacade.getInstance().getUser().getCurrentDeviceId(), -1);

                                // update so notify set to "1"
                                item.notify = 1;

                                // The local notify flag is switched before the API result is
                                // known, and the full rebind makes the row show the active alarm
                                // without a re-fetch.
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                });
                holder.alarmActive.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // a notification with notify set to "2" cannot be unset here
                        if (item.notify == 2) {
                            // Local notifications are removed first, then the program is removed
                            // from the watchlist through the API using its start time in seconds.
                            return;
                        }

                        NotificationItem notification = item.getNotificationItem();

                        NotificationsHelper.removeNotifications(getActivity().getApplicationContext(), notification);

                        // remove notification from API
                        ApiUserFacade.getInstance().user.removeFromWatchlist(notification.programId,
                                                                                  notification.timeOfProgramStart / 1000);

                        // update so notify set to "0"
                        item.notify = 0;

                        // The row is rebound at once with notify 0, showing the inactive alarm,
                        // without waiting for the API call.
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                });
                holder.container.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // A one-item program list is built for the program page, with the start
                        // converted from seconds to ms and the flags turned into booleans; the
                        // page is told to show index 0 of that list.
                        ProgramModel program = new ProgramModel();

                        program.programId = item.programId;
                        program.programStart = item.startTime * 1000L;
                        program.programIsLive = item.isLive == 1;
                        program.programIsNew = item.isNew == 1;

                        ArrayList<ProgramModel> programs = new ArrayList<>();
                        programs.add(program);

                        ProgramPageFragment programPage = new ProgramPageFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt(ProgramPageFragment.PROGRAM_CURRENT_INDEX, 0);
                        bundle.putSerializable(ProgramPageFragment.PROGRAM_PROGRAMS, programs);

                        programPage.initWithBundle(bundle);

                        // As with other pages, an identical page already on top is not pushed
                        // again; only openRightNavigationDrawer(false) is called.
                        if (getOnFragmentChangeListener().isFragmentOnTop(programPage)) {
                            getOnFragmentChangeListener().openRightNavigationDrawer(false);
                        } else {
                            getOnFragmentChangeListener().pushFragmentAfterCloseAnimation(programPage);
                        }
                    }
                });
            }
        }
    }
}
