/*
 * Calls NotificationsHelper.showRemindersDialog directly with a hand-built NotificationItem, then
 * reads the resulting dialog, alarm and toast from Robolectric shadows. How many reminder times
 * the dialog offers depends on how far away the start is. The picked row sets
 * minutesToNotifyBeforeStart and schedules an alarm, and removeNotifications later cancels that
 * alarm. The callback passed in records that a reminder was added.
 */
package com.ralnoren.android.io.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.widget.ListView;

import com.ralnoren.android.R;
import com.ralnoren.android.io.notifications.domain.NotificationItem;
import com.ralnoren.android.util.TimeHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The reminders dialog offers only the reminder times still ahead; a program that has started gets none. */
@RunWith(RobolectricTestRunner.class)
public class RemindersDialogTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void offersTheTimesStillAheadAndSetsThePickedOne() {
        // Two hours and one minute ahead, the one-hour option still lies in the future, but any
        // option further back than 121 minutes does not, which leaves exactly five rows.
        long start = System.currentTimeMillis() + 2 * TimeHelper.HOUR_IN_MS + TimeHelper.MIN_IN_MS;
        NotificationItem program = program(start);
        boolean[] added = {false};
        NotificationsHelper.showRemindersDialog(context, program, v -> added[0] = true);

        ListView options = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(5, options.getCount()); // when it starts, 5, 15 and 30 minutes, 1 hour before
        // Row 4 is the fifth and last row, the one-hour option, so the alarm is set for the start
        // minus 3600000 ms.
        options.performItemClick(null, 4, 4);
        assertEquals(60, program.minutesToNotifyBeforeStart);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        assertEquals(start - 60 * TimeHelper.MIN_IN_MS, shadowOf(alarms).getNextScheduledAlarm().triggerAtTime);
        assertEquals(true, added[0]);
    }

    @Test
    public void removingAReminderSixHoursAheadCancelsItsAlarm() {
        // Seven hours ahead leaves room for the six-hour option, which is reached as row 6, the
        // seventh row.
        NotificationItem program = program(System.currentTimeMillis() + 7 * TimeHelper.HOUR_IN_MS);
        NotificationsHelper.showRemindersDialog(context, program, null);
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 6, 6);
        assertEquals(360, program.minutesToNotifyBeforeStart);

        NotificationsHelper.removeNotifications(context, program);
        // A null next alarm means nothing remains scheduled after the removal.
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void refusesAProgramThatHasStarted() {
        // The program started a minute ago; the callback fails the test if it is ever called.
        NotificationsHelper.showRemindersDialog(context, program(System.currentTimeMillis() - TimeHelper.MIN_IN_MS), v -> fail());

        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(context.getString(R.string.notifications_notpossible_toast), ShadowToast.getTextOfLatestToast());
    }

    private static NotificationItem program(long start) {
        NotificationItem program = new NotificationItem();
        program.programId = "101";
        program.title = "The Long Harbour";
        program.channel = "Kanal Ett (1)";
        program.timeOfProgramStart = start;
        return program;
    }
}
