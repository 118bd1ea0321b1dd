/*
 * Follows one reminder from end to end against the ApiServerRule server. Screens picks tomorrow's
 * first broadcast and opens its program page, and the reminder button with the second dialog row
 * sets a five-minute reminder. The test then checks, in order: the stored alert, the alarm, the
 * time the server received, the notification posted when the alarm's intent is delivered, the
 * alarm set again by the boot receiver, and where the notification's tap leads. The steps must run
 * in this order because each one uses the alarm or notification that the step before it created.
 */
package com.ralnoren.android.io.notifications;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.R;
import com.ralnoren.android.SignedInUser;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.model.channel.ChannelBroadcastsModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.ui.MainActivity;
import com.ralnoren.android.ui.fragments.Screens;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

/** A reminder set on a program page: stored, alarmed, sent to the user API, shown when the alarm fires, re-set at boot, and its tap opens the program. */
@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    @Test
    public void reminderIsStoredAlarmedShownReSetAtBootAndItsTapOpensTheProgram() {
        Context context = RuntimeEnvironment.getApplication();
        SignedInUser.withProvider("0");
        // Any broadcast will do; tomorrow's is used so that both its start and a reminder before
        // it lie in the future.
        ChannelBroadcastsModel.Broadcast pick = Screens.tomorrowsFirst(b -> true);
        MainActivity activity = Screens.openProgram(pick);
        activity.findViewById(R.id.program_btn_reminder).performClick();
        // Row 0 of this list is the at-start option, so row 1 is five minutes before.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1); // 5 minutes before

        assertTrue(NotificationsHelper.broadcastHasAlert(context, pick.programId, pick.programStartTimeInMs));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Five minutes is 300000 ms before the start.
        assertEquals(pick.programStartTimeInMs - 5 * 60 * 1000, alarm.triggerAtTime);
        // The user API is told the same time, in seconds.
        String token = ApiUserFacade.getInstance().getUser().getToken();
        // The server keys the reminder by token, program id and start in seconds; it is sent in
        // the background, so the test waits until it is there.
        waitFor(() -> api.server().notificationTime(token, pick.programId, pick.programStartTimeInMs / 1000) != null);
        // Dividing the alarm time by 1000 gives the seconds the server should hold: the start in
        // seconds minus 300.
        assertEquals(alarm.triggerAtTime / 1000, (long) api.server().notificationTime(token, pick.programId, pick.programStartTimeInMs / 1000));

        // The alarm fires.
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        // The receiver posts the notification that the next lines read back as the first one held.
        new NotificationsReceiver().onReceive(context, fired);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(pick.programTitle, shadowOf(shown).getContentTitle());

        // A reboot loses the alarm; the boot receiver sets it again from the stored reminder.
        ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).cancel(alarm.operation);
        assertNull(alarms.getNextScheduledAlarm());
        new NotificationsBootReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // An equal trigger time shows that the boot receiver rebuilt the same reminder from
        // storage.
        assertEquals(alarm.triggerAtTime, alarms.getNextScheduledAlarm().triggerAtTime);

        // Tapping the notification opens the launch screen, which hands the program on to MainActivity.
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, shadowOf(shown.contentIntent).getSavedIntent()).setup().get();
        // LaunchActivity starts MainActivity only after its own start-up, so the test waits until
        // an intent has been started.
        waitFor(() -> shadowOf(launch).peekNextStartedActivity() != null);
        Intent main = shadowOf(launch).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        ProgramModel opened = (ProgramModel) main.getSerializableExtra("program");
        assertEquals(pick.programId, opened.programId);
        assertEquals(pick.programStartTimeInMs, opened.programStart);
    }
}
