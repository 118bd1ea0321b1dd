package com.ralnoren.android.ui.fragments.userprofile;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.FollowMode;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.SeriesPageFragment;
import com.ralnoren.android.util.TimeHelper;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The user area in the right drawer: the watchlist and the followed series. */
@RunWith(RobolectricTestRunner.class)
public class RightDrawerListsTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void programGivenAReminderOnItsPageIsInTheWatchlistAndItsBellRemovesIt() {
        Context context = RuntimeEnvironment.getApplication();
        ApiUserFacade users = SignedInUser.withProvider("11");
        ChannelBroadcastsModel.Broadcast pick = tomorrowOnChannelOne(context).broadcasts.get(1);
        ProgramModel program = new ProgramModel();
        program.programId = pick.programId;
        program.programStart = pick.programStartTimeInMs;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(context, MainActivity.class).putExtra("program", program)).setup().get();
        runAnimations(() -> pick.programTitle.equals(text(activity.findViewById(R.id.program_title))));
        activity.findViewById(R.id.program_btn_reminder).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitFor(() -> users.user.programHasAlert(pick.programId, pick.programStartTimeInMs));

        View drawer = openRightDrawer(activity);
        RecyclerView watchlist = drawer.findViewById(R.id.content_list);
        runAnimations(() -> watchlist.getVisibility() == View.VISIBLE && watchlist.getChildCount() == 2);  // day label, program
        View row = watchlist.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(pick.programTitle, text(row.findViewById(R.id.title)));
        assertEquals(View.VISIBLE, row.findViewById(R.id.alarm_active).getVisibility());

        row.findViewById(R.id.alarm_active).performClick();
        waitFor(() -> SignedInUser.serverAnswer(api, "/user-v5/watchlist").equals("[]"));
        assertFalse(NotificationsHelper.broadcastHasAlert(context, pick.programId, pick.programStartTimeInMs));
        assertEquals(View.VISIBLE, watchlist.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.alarm_inactive).getVisibility());
    }

    @Test
    public void seriesFollowedIsInTheFollowedListAndATapOpensItsPage() {
        ApiUserFacade users = SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        users.user.addSeriesToFollowed(11, FollowMode.NEW_OFF);
        waitFor(() -> users.user.getFollowedSeriesCount() == 1);

        View drawer = openRightDrawer(activity);
        drawer.findViewById(R.id.right_tab).performClick();
        runAnimations(() -> drawer.findViewById(R.id.content_list) instanceof ListView
                && ((ListView) drawer.findViewById(R.id.content_list)).getChildCount() == 1);
        ListView followed = drawer.findViewById(R.id.content_list);
        assertEquals("The Office Next Door", text(followed.getChildAt(0).findViewById(R.id.title)));

        followed.performItemClick(followed.getChildAt(0), 0, 0);
        slideDrawers(activity, () -> activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof SeriesPageFragment);
        assertFalse(((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
    }

    /** The profile button in the action bar opens the drawer. */
    private static View openRightDrawer(MainActivity activity) {
        runAnimations(() -> activity.toolbar.getMenu().findItem(R.id.menu_profile) != null);
        activity.toolbar.getMenu().performIdentifierAction(R.id.menu_profile, 0);
        View drawer = activity.findViewById(R.id.right_drawer);
        slideDrawers(activity, () -> ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).isDrawerOpen(drawer));
        return drawer;
    }

    /** Robolectric draws no frames, and drawers slide in the draw pass (computeScroll): stepped here as drawing does. */
    private static void slideDrawers(MainActivity activity, BooleanSupplier until) {
        DrawerLayout drawers = activity.findViewById(R.id.drawer_layout);
        runAnimations(() -> {
            drawers.computeScroll();
            return until.getAsBoolean();
        });
    }

    private static ChannelBroadcastsModel tomorrowOnChannelOne(Context context) {
        AtomicReference<ChannelBroadcastsModel> day = new AtomicReference<>();
        ApiFacade.getInstance().broadcast.getChannelBroadcasts(context, 1,
                TimeHelper.getStartOfDayInMs(1), TimeHelper.getEndOfDayInMs(1), day::set, null);
        waitFor(() -> day.get() != null);
        return day.get();
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
