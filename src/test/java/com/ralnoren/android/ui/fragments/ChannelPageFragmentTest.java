/*
 * Walks through one channel page in a single test. Row 1 of What's on opens the channel, the day
 * picker moves two days ahead, a row opens its program page, back returns, and a long press sets a
 * reminder through two dialogs. Broadcasts are read from list position 1 onwards. The reminder is
 * checked both in local storage and on the user copy that the server call updates.
 */
package com.ralnoren.android.ui.fragments;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.ui.fragments.Screens.drawFrames;
import static com.ralnoren.android.ui.fragments.Screens.tapRow;
import static com.ralnoren.android.ui.fragments.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel.Broadcast;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A channel's day: its broadcasts, the day picker, a tap opens the program, a long press sets a reminder. */
@RunWith(RobolectricTestRunner.class)
public class ChannelPageFragmentTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void showsTheDayOfAChannelOpensItsProgramsAndSetsAReminderOnALongPress() {
        // The returned facade is kept so the test can check the user's alert at the end.
        ApiUserFacade users = SignedInUser.withProvider("12");
        MainActivity activity = SignedInUser.startMain();
        waitForTop(activity, WhatsOnFragment.class);
        tapRow(activity, 1);
        waitForTop(activity, ChannelPageFragment.class);
        ListView list = activity.findViewById(R.id.content_list);
        assertEquals("Kanal Ett", activity.getSupportActionBar().getTitle());
        // The first broadcast starts at today's start of day from TimeHelper.getStartOfDayInMs(0).
        assertEquals(TimeHelper.getStartOfDayInMs(0), ((Broadcast) list.getItemAtPosition(1)).programStartTimeInMs);

        // The day after tomorrow: its day, 06:00 to 06:00.
        ((ViewGroup) activity.findViewById(R.id.timepicker_container)).getChildAt(2).performClick();
        // The list reloads later; the wait ends when item 1 starts at getStartOfDayInMs(2).
        waitFor(() -> ((Broadcast) list.getItemAtPosition(1)).programStartTimeInMs == TimeHelper.getStartOfDayInMs(2));
        // drawFrames lets the list lay out its reloaded rows before the last one is read.
        drawFrames();
        Broadcast last = (Broadcast) list.getItemAtPosition(list.getCount() - 1);
        // The last broadcast ends at getEndOfDayInMs(2), so the page covers the whole day.
        assertEquals(TimeHelper.getEndOfDayInMs(2), last.programEndTimeInMs);

        // The broadcast is read before the tap so that its title can be compared with the program
        // page.
        Broadcast tapped = (Broadcast) list.getItemAtPosition(2);
        tapRow(activity, 2);
        waitForTop(activity, ProgramPageFragment.class);
        waitFor(() -> tapped.programTitle.equals(((TextView) activity.findViewById(R.id.program_title)).getText().toString()));

        activity.onBackPressed();
        waitForTop(activity, ChannelPageFragment.class);
        drawFrames();
        // After back the list is a new view, so it is looked up again.
        ListView page = activity.findViewById(R.id.content_list);
        Broadcast pressed = (Broadcast) page.getItemAtPosition(2);
        // getChildAt counts only the rows on screen, so the first visible position is subtracted
        // from list position 2.
        page.showContextMenuForChild(page.getChildAt(2 - page.getFirstVisiblePosition()));
        // Row 0 of the long-press dialog leads to the reminders dialog, where row 1 is five
        // minutes before.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 5 minutes before

        assertTrue(NotificationsHelper.broadcastHasAlert(RuntimeEnvironment.getApplication(), pressed.programId, pressed.programStartTimeInMs));
        // The local alert is set at once, but the user's copy changes only after the server call,
        // hence the wait.
        waitFor(() -> users.user.programHasAlert(pressed.programId, pressed.programStartTimeInMs));
    }
}
