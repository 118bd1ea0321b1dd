/*
 * Opens the right drawer of MainActivity to check the user area's two lists: the watchlist, a
 * RecyclerView, and after the right tab the followed series, a ListView under the same
 * content_list id. Data is set up beforehand through ApiUserFacade and, for the local alarm,
 * NotificationsHelper. Results are read from the drawer's views and, after a removal, from the
 * server's /user-v5/watchlist answer.
 */
package com.ralnoren.android.ui.fragments.userprofile;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.openRightDrawer;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static com.ralnoren.android.SignedInUser.slideDrawers;
import static com.ralnoren.android.ui.fragments.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.Screens;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The user area in the right drawer: the watchlist (also when it cannot be fetched) and the followed series. */
@RunWith(RobolectricTestRunner.class)
public class RightDrawerListsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void reminderOfTheAccountIsInTheWatchlistAndItsBellRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        ApiUserFacade users = SignedInUser.withProvider("11");
        ChannelBroadcastsModel.Broadcast pick = Screens.tomorrowsFirst(b -> true);
        // The alert time is the start in seconds minus 300, five minutes before, which is the same
        // lead as minutesToNotifyBeforeStart on the local alarm below.
        users.user.addToWatchlist(pick.programId, pick.programStartTimeInS, pick.programStartTimeInS - 300, -1, 1);
        // programHasAlert takes the start in milliseconds, while addToWatchlist was given seconds.
        waitFor(() -> users.user.programHasAlert(pick.programId, pick.programStartTimeInMs));
        // and its alarm on this device, as the reminder dialog sets it
        NotificationItem alarm = new NotificationItem();
        alarm.programId = pick.programId;
        alarm.title = pick.programTitle;
        alarm.channel = "1";
        alarm.timeOfProgramStart = pick.programStartTimeInMs;
        alarm.minutesToNotifyBeforeStart = 5;
        NotificationsHelper.addNotification(context, alarm, true);
        MainActivity activity = SignedInUser.startMain();

        View drawer = openRightDrawer(activity);
        RecyclerView watchlist = drawer.findViewById(R.id.content_list);
        runAnimations(() -> watchlist.getVisibility() == View.VISIBLE && watchlist.getChildCount() == 2);  // day label, program
        View row = watchlist.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(pick.programTitle, text(row.findViewById(R.id.title)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm_active).getVisibility());

        // The bell both removes the server entry, leaving the answer "[]", and cancels the local
        // alarm. The row itself stays in the list, now showing its inactive bell.
        row.findViewById(R.id.alarm_active).performClick();
        waitFor(() -> SignedInUser.serverAnswer(api, "/user-v5/watchlist").equals("[]"));
        assertFalse(NotificationsHelper.broadcastHasAlert(context, pick.programId, pick.programStartTimeInMs));
        assertEquals(View.VISIBLE, watchlist.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.alarm_inactive).getVisibility());
    }

    @Test
    public void watchlistThatCannotBeFetchedShowsAsEmpty() {
        SignedInUser.withProvider("11");
        api.server().stop();  // no network
        MainActivity activity = SignedInUser.startMain();

        View drawer = openRightDrawer(activity);
        // With the server stopped the watchlist cannot be fetched; the drawer must then hide its
        // loading view and show the empty view.
        runAnimations(() -> drawer.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, drawer.findViewById(R.id.loading_container).getVisibility());
    }

    @Test
    public void seriesFollowedIsInTheFollowedListAndATapOpensItsPage() {
        ApiUserFacade users = SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        users.user.addSeriesToFollowed(11, FollowMode.NEW_OFF);
        waitFor(() -> users.user.getFollowedSeriesCount() == 1);

        View drawer = openRightDrawer(activity);
        drawer.findViewById(R.id.right_tab).performClick();
        // The right tab puts a ListView under content_list, so the type is checked before the cast
        // and the wait needs its single row.
        runAnimations(() -> drawer.findViewById(R.id.content_list) instanceof ListView
                && ((ListView) drawer.findViewById(R.id.content_list)).getChildCount() == 1);
        ListView followed = drawer.findViewById(R.id.content_list);
        // "The Office Next Door" is the title the server gives series 11.
        assertEquals("The Office Next Door", text(followed.getChildAt(0).findViewById(R.id.title)));

        followed.performItemClick(followed.getChildAt(0), 0, 0);
        // The item click opens the series page; slideDrawers waits for it to be on top, and the
        // drawer must be closed by then.
        slideDrawers(activity, () -> top(activity) instanceof SeriesPageFragment);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
