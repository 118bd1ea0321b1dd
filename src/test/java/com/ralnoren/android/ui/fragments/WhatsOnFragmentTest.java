/*
 * Drives the What's on screen through MainActivity, the rule's API server and Robolectric shadows.
 * The tests cover the channel list and what runs now, the day and hour picker including an
 * early-morning time-zone case, going to a channel page and to the settings and back, delivery of
 * an internal event after returning, and the fallback to settings for a provider the guide lacks.
 * Analytics and error checks read ShadowLog through logged(), so they depend on the exact tags and
 * message fragments the app writes. The one test that changes the default time zone puts it back
 * in a finally block.
 */
package com.ralnoren.android.ui.fragments;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static com.ralnoren.android.ui.fragments.Screens.drawFrames;
import static com.ralnoren.android.ui.fragments.Screens.tapRow;
import static com.ralnoren.android.ui.fragments.Screens.waitForTop;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.channel.OverviewModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.settings.SettingsFragment;
import com.ralnoren.android.util.TimeHelper;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** What's on: the user's channels with what runs now and next, the hour picker, a channel, the edit row; its screen view and errors as logged. */
@RunWith(RobolectricTestRunner.class)
public class WhatsOnFragmentTest {

    /**
     * JUnit applies this rule around each test method in the class.
     */
    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void showsTheChannelsNowAndAtAPickedHourAndOpensAChannelAndTheSettings() {
        // The user and provider are set before the activity starts, so the first screen loads that
        // provider's channels.
        SignedInUser.withProvider("12");
        MainActivity activity = SignedInUser.startMain();
        waitForTop(activity, WhatsOnFragment.class);
        ListView list = activity.findViewById(R.id.content_list);
        // Taken once, after the list has loaded. The first channel's current broadcast must then
        // satisfy start <= now < end.
        long now = System.currentTimeMillis();
        // channelIds drops non-channel rows and channels without an id, so this compares only real
        // channel rows, in display order.
        assertEquals(List.of(1, 2, 5, 6), channelIds(list));
        OverviewModel.Channel first = (OverviewModel.Channel) list.getItemAtPosition(1);
        assertTrue(first.broadcasts.get(0).programStartTimeInMs <= now && now < first.broadcasts.get(0).programEndTimeInMs);
        // The row view is built through the adapter rather than taken from the list's children, so
        // the check does not depend on layout having run.
        TextView shownTitle = list.getAdapter().getView(1, null, list).findViewById(R.id.overview_row_title);
        assertEquals(first.broadcasts.get(0).programTitle, shownTitle.getText().toString());
        // The screen view must reach the analytics log tag at INFO with item_name=WhatsOn in its
        // message.
        assertTrue(logged("FirebaseAnalytics", Log.INFO, "item_name=WhatsOn"));

        // Tomorrow, then its first hour: a new request for 06:00 tomorrow.
        activity.findViewById(R.id.timepicker_day_button).performClick();
        // getLatestAlertDialog returns the dialog the day button just opened, so this click must
        // come directly after that button.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        ((ViewGroup) activity.findViewById(R.id.timepicker_container)).getChildAt(0).performClick();
        // The reload is confirmed only when the first channel's first broadcast starts exactly at
        // this instant, not merely when the list changes.
        long sixTomorrow = TimeHelper.getStartOfDayInMs(1);
        waitFor(() -> ((OverviewModel.Channel) list.getItemAtPosition(1)).broadcasts.get(0).programStartTimeInMs == sixTomorrow);
        drawFrames();

        tapRow(activity, 1);
        waitForTop(activity, ChannelPageFragment.class);
        // "Kanal Ett" is the name of channel 1, the first channel in the list.
        assertEquals("Kanal Ett", activity.getSupportActionBar().getTitle());

        activity.onBackPressed();
        waitForTop(activity, WhatsOnFragment.class);
        // The list is looked up again after going back rather than reused. Its last row is the one
        // that leads to the settings.
        tapRow(activity, ((ListView) activity.findViewById(R.id.content_list)).getCount() - 1);
        waitForTop(activity, SettingsFragment.class);
    }

    @Test
    public void theHourPickerKeepsAPickedHourOfTodayAndListsOneDayBefore6() {
        // A zone where it is now between 00:00 and 04:59, while the day before is still running.
        int utcHour = ZonedDateTime.now(ZoneOffset.UTC).getHour();
        int offset = 5;
        // Lowers the offset from +5 until the local hour, (utcHour + offset) mod 24, falls in
        // 0..4. For example, utcHour 22 stops at once at +5, giving 03. utcHour 10 stops at -6,
        // giving 04. Adding 24 keeps the sum non-negative for offsets down to -24.
        while ((utcHour + offset + 24) % 24 > 4) {
            offset--;
        }
        TimeZone zone = TimeZone.getDefault();
        // A negative offset already carries its minus sign, so only a zero or positive one gets
        // "+", giving ids such as "GMT+5" or "GMT-6".
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "" : "+") + offset));
        try {
            SignedInUser.withProvider("12");
            MainActivity activity = SignedInUser.startMain();
            waitForTop(activity, WhatsOnFragment.class);
            ViewGroup hours = activity.findViewById(R.id.timepicker_container);
            View reloading = activity.findViewById(R.id.loading_container_overlay);
            hours.getChildAt(1).performClick();
            // Waits until the overlay is no longer visible, so the reload for the picked hour has
            // finished before the day changes.
            waitFor(() -> reloading.getVisibility() != View.VISIBLE);

            // Today again: the picked hour stays, and nothing reloads at another time.
            activity.findViewById(R.id.timepicker_day_button).performClick();
            // Index 0 in the day dialog is today.
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 0, 0);
            assertTrue(((ToggleButton) hours.getChildAt(1)).isChecked());
            assertEquals(View.GONE, reloading.getVisibility());

            // The day after tomorrow: its half hours from 06:00 to 06:00.
            activity.findViewById(R.id.timepicker_day_button).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 2, 2);
            // 48 half-hour entries cover the 24 hours from 06:00 to 06:00 (24 × 2).
            assertEquals(48, hours.getChildCount());

            // A second adapter adds no second spacer.
            ListView list = activity.findViewById(R.id.content_list);
            int headers = list.getHeaderViewsCount();
            // With header views present, getAdapter returns a HeaderViewListAdapter. Its wrapped
            // adapter is passed back in as if it were a new adapter.
            list.setAdapter(((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter());
            assertEquals(headers, list.getHeaderViewsCount());
        } finally {
            // Restores the zone even when an assertion fails, so later tests do not run in the
            // shifted zone.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void backFromAChannelEachEventReachesWhatsOnOnce() {
        SignedInUser.withProvider("12");
        MainActivity activity = SignedInUser.startMain();
        // The counting subclass is opened in place of the normal screen so that delivered events
        // can be counted.
        CountingWhatsOn whatsOn = new CountingWhatsOn();
        activity.openFragment(whatsOn);
        waitForTop(activity, CountingWhatsOn.class);
        tapRow(activity, 1);
        waitForTop(activity, ChannelPageFragment.class);
        activity.onBackPressed();
        waitForTop(activity, CountingWhatsOn.class);

        // sendBroadcastSync delivers on the calling thread before returning, so the count can be
        // asserted right away. A count of exactly one means the screen, shown again after going
        // back, receives the event once.
        LocalBroadcastManager.getInstance(activity).sendBroadcastSync(new Intent(AbstractBaseFragment.INTERNAL_BROADCAST)
                .putExtra(AbstractBaseFragment.INTERNAL_EVENT_KEY, AbstractBaseFragment.INTERNAL_EVENT.CHANNELS_UPDATED.name()));
        assertEquals(1, whatsOn.events);
    }

    /** What's on, counting the internal events handed to it. */
    public static class CountingWhatsOn extends WhatsOnFragment {
        int events;

        @Override
        protected void onInternalEvent(INTERNAL_EVENT event) {
            // Does not call super, so a delivered event only raises the count.
            events++;
        }
    }

    @Test
    public void aProviderTheGuideDoesNotKnowSendsTheUserToTheSettings() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        // Anonymous sign-in skips SignedInUser's provider setup. The app then asks the guide with
        // a provider the guide does not know.
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);
        MainActivity activity = SignedInUser.startMain();
        waitFor(() -> Screens.top(activity) instanceof SettingsFragment);
        // The failed request must leave its network-error message at ERROR under the app's log
        // tag.
        assertTrue(logged("TV24App", Log.ERROR, "JSONSimpleRequest :: parseNetworkError"));
    }

    private static boolean logged(String tag, int priority, String message) {
        // A match needs the tag, the exact priority and the fragment somewhere in the message. One
        // matching entry is enough.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.type == priority && log.msg.contains(message));
    }

    private static List<Integer> channelIds(ListView list) {
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            Object row = list.getItemAtPosition(i);
            if (row instanceof OverviewModel.Channel && ((OverviewModel.Channel) row).channelId != null) {
                ids.add(((OverviewModel.Channel) row).channelId);
            }
        }
        return ids;
    }
}
