/*
 * Drives the push-messaging service directly through Robolectric, with ApiServerRule answering the
 * app's user-API requests. One test signs in anonymously, feeds the service a new token, then
 * checks that the token is stored and that the user gains a device id. The other tests feed it a
 * broadcast message and read back every notification the shadow notification manager holds. The
 * receive helper builds a fresh service for each message.
 */
package com.ralnoren.android.firebase;

import static com.ralnoren.android.ApiServerRule.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;
import com.ralnoren.android.ApiServerRule;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.ui.LaunchActivity;
import com.ralnoren.android.util.ApplicationProperties;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Push for followed series: the device's token goes to the user API; a message about a coming broadcast is shown. */
@RunWith(RobolectricTestRunner.class)
public class MessagingServiceTest {

    @Rule
    public final ApiServerRule api = new ApiServerRule();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void newTokenRegistersTheDeviceWithTheUserApi() {
        ApiUserFacade users = ApiUserFacade.getInstance();
        // A user must exist before the token arrives, because the test later waits for that user
        // to carry a device id; the login completes later, hence the wait on hasUser.
        users.loginAnonymous(null, null);
        waitFor(users::hasUser);

        // create() runs the service's onCreate before onNewToken is called, in the order the
        // system would use.
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-token-1");

        assertEquals("push-token-1", ApplicationProperties.getGcmToken(context));
        // This is checked after the stored token because the device id only appears once the user
        // API has answered the registration.
        waitFor(() -> users.getUser().getCurrentDeviceId() > 0);  // the id the user API gave the device
    }

    @Test
    public void messageForABroadcastAheadShowsTheNotificationThatOpensIt() {
        // Push data carries the start in epoch seconds, so one hour ahead is now plus 3600
        // seconds.
        long start = System.currentTimeMillis() / 1000 + 3600;
        receive(start);

        List<Notification> shown = shownNotifications();
        assertEquals(1, shown.size());
        assertEquals("Harbour Police", shadowOf(shown.get(0)).getContentTitle());
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        assertEquals(LaunchActivity.class.getName(), tap.getComponent().getClassName());
        ProgramModel program = (ProgramModel) tap.getSerializableExtra("program");
        assertEquals("1012", program.programId);
        // The tap's program holds the start in milliseconds, so the seconds sent in the message
        // come back multiplied by 1000.
        assertEquals(start * 1000, program.programStart);
    }

    @Test
    public void messageForABroadcastThatStartedOverHalfAnHourAgoIsDropped() {
        // A start 31 minutes ago is 1860 seconds back, one minute past the half-hour the test name
        // gives as the cutoff.
        receive(System.currentTimeMillis() / 1000 - 31 * 60);

        assertTrue(shownNotifications().isEmpty());
    }

    /**
     * startSeconds is epoch seconds and is passed as a string, since every data value is a string;
     * the fixed title and id are what the notification test matches.
     */
    private static void receive(long startSeconds) {
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(Map.of(
                "p_id", "1012", "p_start", Long.toString(startSeconds), "title", "Harbour Police", "channel", "Kanal Ett")));
    }

    private List<Notification> shownNotifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }
}
