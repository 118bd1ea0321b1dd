/*
 * Exercises the filter pages opened from the left menu: documentaries, movies, sports and series.
 * Each test signs in, opens a page, taps tomorrow in the picker, and polls with runAnimations
 * until tomorrow's broadcasts are listed before checking them. The documentary test checks day and
 * channel bounds, sets a reminder through two dialogs, and opens the program pager. The mode tests
 * switch between the full list and a filtered mode and back. Every list check reads broadcasts(),
 * which skips inline ad rows.
 */
package com.ralnoren.android.ui.fragments.filter;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.SignedInUser.runAnimations;
import static com.ralnoren.android.ui.fragments.Screens.top;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.RowType;
import com.ralnoren.android.api.model.broadcast.FilterModel;
import com.ralnoren.android.api.model.broadcast.program.ProgramChannel;
import com.ralnoren.android.api.model.broadcast.program.ProgramRating;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.NavigationDrawerActivity.LeftMenuItem;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.util.TimeHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The filter pages: a type's broadcasts of the picked day on the user's channels. */
@RunWith(RobolectricTestRunner.class)
public class FilterPagesTest {

    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void documentariesOfTheChosenDayOnTheUsersChannelsOpenAndGetAReminder() {
        ApiUserFacade users = SignedInUser.withProvider("11");
        // Channel 5 is left out of the selection. The checks below then accept only channels 1 and
        // 2.
        users.updateChannelOrder(new String[] {"1", "2", "3", "4"}); // the provider's channel 5 airs documentaries too
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, LeftMenuItem.DOCUMENTARIES);
        waitFor(() -> top(activity) instanceof DocsFilterFragment);
        ListView list = activity.findViewById(R.id.content_list);

        // Tomorrow in the day picker, once today has loaded (what is left of it may be nothing)
        tapTomorrow(activity);
        // A non-empty list is not enough. The first row must start at or after tomorrow's start,
        // so rows left from today cannot satisfy the wait.
        runAnimations(() -> !broadcasts(list).isEmpty() && broadcasts(list).get(0).programStart >= TimeHelper.getStartOfDayInMs(1));
        List<FilterModel.Broadcast> day = broadcasts(list);
        for (FilterModel.Broadcast b : day) {
            // Together with the wait above, this bounds every listed broadcast to tomorrow.
            assertTrue(b.programStart < TimeHelper.getEndOfDayInMs(1));
            for (ProgramChannel channel : b.channels) {
                assertTrue(channel.channelId <= 2);
            }
        }

        // Long press on the second broadcast: a reminder, kept in the user's watchlist
        FilterModel.Broadcast second = day.get(1);
        // The list position can differ from the index in day, because ad rows take positions too.
        int position = positionOf(list, second);
        // getChildAt counts only visible rows, so the list position is shifted by the first
        // visible position. The wait lets the row gain a view.
        runAnimations(() -> list.getChildAt(position - list.getFirstVisiblePosition()) != null);
        list.getChildAt(position - list.getFirstVisiblePosition()).performLongClick();
        clickLatestDialogItem(0);  // the context menu's reminder row
        clickLatestDialogItem(1);  // 5 minutes before
        // The reminder is looked up by program id and start, so it must be stored for this exact
        // broadcast.
        waitFor(() -> users.user.programHasAlert(second.programId, second.programStart));

        // A tap opens the program page on that broadcast, among the day's
        list.performItemClick(null, position, position);
        waitFor(() -> top(activity) instanceof ProgramPageFragment);
        ViewPager pager = activity.findViewById(R.id.pager);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(day.size(), pager.getAdapter().getCount());
        // The pager holds the whole day and opens on item 1, the second broadcast's index in day
        // rather than its list position.
        assertEquals(1, pager.getCurrentItem());
    }

    @Test
    public void moviesModeButtonsSwitchToTheTopListAndBack() {
        // A movie passes the top-list rule when its IMDB score is 7 or more.
        modeButtonsSwitch(LeftMenuItem.MOVIES, R.id.fab_movies_top_mode, R.id.fab_movies_all_mode, R.string.menu_movies_toplist,
                b -> b.getRatingBySource(ProgramRating.RatingType.IMDB).ratingScore >= 7);
    }

    @Test
    public void sportsModeButtonsSwitchToLiveEventsAndBack() {
        modeButtonsSwitch(LeftMenuItem.SPORTS, R.id.fab_sports_live_mode, R.id.fab_sports_all_mode, R.string.menu_sports_live,
                b -> b.programIsLive && b.isSportsEvent());
    }

    @Test
    public void seriesModeButtonsSwitchToNewEpisodesAndBack() {
        modeButtonsSwitch(LeftMenuItem.SERIES, R.id.fab_series_new_mode, R.id.fab_series_all_mode, R.string.menu_series_new,
                b -> b.programIsNew);
    }

    /** Tomorrow's list in "all" mode, the mode button keeps only what the rule lets through, the other button goes back. */
    private static void modeButtonsSwitch(LeftMenuItem page, int modeButton, int allButton, int modeTitle,
                                          Predicate<FilterModel.Broadcast> rule) {
        SignedInUser.withProvider("11");
        MainActivity activity = SignedInUser.startMain();
        SignedInUser.tapLeftMenu(activity, page);
        // The picker container exists only once the chosen page is shown, so the list is looked up
        // after it appears.
        waitFor(() -> activity.findViewById(R.id.timepicker_container) != null);
        ListView list = activity.findViewById(R.id.content_list);
        tapTomorrow(activity);
        runAnimations(() -> !broadcasts(list).isEmpty() && broadcasts(list).get(0).programStart >= TimeHelper.getStartOfDayInMs(1));
        // Kept so that switching back can be checked against the full count.
        int all = broadcasts(list).size();
        // At least one broadcast must fail the rule, otherwise the switch to the mode could not be
        // seen.
        assertFalse(broadcasts(list).stream().allMatch(rule));

        activity.findViewById(modeButton).performClick();
        // The mode list must be non-empty and every row must pass the rule.
        runAnimations(() -> !broadcasts(list).isEmpty() && broadcasts(list).stream().allMatch(rule));
        assertEquals(activity.getString(modeTitle), activity.getSupportActionBar().getTitle());
        // The two buttons swap: the all button shows and the mode button hides.
        assertEquals(View.VISIBLE, activity.findViewById(allButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(modeButton).getVisibility());

        activity.findViewById(allButton).performClick();
        runAnimations(() -> broadcasts(list).size() == all);
    }

    private static void tapTomorrow(MainActivity activity) {
        // Waits for the loading view to disappear, then taps child 1 of the picker container.
        runAnimations(() -> activity.findViewById(R.id.loading_container).getVisibility() == View.GONE);
        ((ViewGroup) activity.findViewById(R.id.timepicker_container)).getChildAt(1).performClick();
    }

    private static void clickLatestDialogItem(int index) {
        // Takes the most recently shown dialog. Calls must follow the dialog order, since the
        // first click opens the second dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getListView().performItemClick(null, index, index);
    }

    private static int positionOf(ListView list, FilterModel.Broadcast broadcast) {
        for (int i = 0; i < list.getCount(); i++) {
            // Compares identity, so the argument must be the very object broadcasts() returned,
            // not an equal copy.
            if (list.getItemAtPosition(i) == broadcast) {
                return i;
            }
        }
        throw new AssertionError("not listed");
    }

    /** The broadcast rows shown (not the ad row), in list order. */
    private static List<FilterModel.Broadcast> broadcasts(ListView list) {
        List<FilterModel.Broadcast> out = new ArrayList<>();
        // A hidden list or one with no adapter yields an empty result, which every wait condition
        // treats as not ready.
        if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
            for (int i = 0; i < list.getCount(); i++) {
                Object item = list.getItemAtPosition(i);
                if (item instanceof FilterModel.Broadcast && ((FilterModel.Broadcast) item).rowType != RowType.INLINE_AD) {
                    out.add((FilterModel.Broadcast) item);
                }
            }
        }
        return out;
    }
}
