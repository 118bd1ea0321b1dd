/*
 * Handles Firebase Cloud Messaging callbacks: a new token is stored in ApplicationProperties and
 * registered through ApiUserFacade, and each incoming data message carrying both a program id and
 * a start time becomes a followed-series notification via NotificationsHelper. Messages without
 * those keys, and failures while handling them, are only logged to Logcat and Crashlytics. Program
 * start times arrive as seconds and are turned into milliseconds before the 30-minute staleness
 * check and the notification.
 */
package com.ralnoren.android.firebase;

import android.text.format.DateUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ralnoren.android.R;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.io.notifications.NotificationsHelper;
import com.ralnoren.android.util.ApplicationProperties;

import java.util.Map;

public class MessagingService extends FirebaseMessagingService {

    /**
     * Keys read from the message's data map; p_id and p_start must both be present for a message
     * to be handled.
     */
    private static final String DATA_ID = "p_id";
    private static final String DATA_START_TIME = "p_start";
    private static final String DATA_TITLE = "title";
    private static final String DATA_MESSAGE = "message";
    private static final String DATA_CHANNEL_NAME = "channel";
    private static final String DATA_IMAGE_URL = "image_url";
    private static final String TAG = "gcm.CloudMessaging";

    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "New token received");
        Crashlytics.log(Log.INFO, TAG, "Refreshing GCM token.");

        // clear the stored token before saving the new one
        ApplicationProperties.saveGcmToken(getApplicationContext(), null);
        ApplicationProperties.saveGcmToken(getApplicationContext(), token);

        // Registers the new token with the user API only after it has been saved locally.
        ApiUserFacade.getInstance().user.addDevice(token, null, null);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();

        Log.i(TAG, "Incoming message!");
        Crashlytics.log("Incoming Firebase message");

        // Anything thrown while handling, such as a NumberFormatException from a non-numeric start
        // time, is logged and reported rather than rethrown.
        if (data.containsKey(DATA_ID) && data.containsKey(DATA_START_TIME)) {
            try {
                handleProgramNotification(data);
            } catch (Exception e) {
                Log.i(TAG, "Error " + e.getMessage());
                Crashlytics.logException(e);
            }
        } else {
            Log.w(TAG, "Unrecognized message type");

            Crashlytics.log(data.toString());
            Crashlytics.logException(new RuntimeException("Unrecognized message type"));
        }
    }

    private void handleProgramNotification(Map<String, String> data) {
        Log.i(TAG, "Message was a notification for a followed series");
        Crashlytics.log("Message type: Program");
        String programId = data.get(DATA_ID);
        String programStart = data.get(DATA_START_TIME);
        String title = data.get(DATA_TITLE);
        String message = data.get(DATA_MESSAGE);
        String channel = data.get(DATA_CHANNEL_NAME);
        String imageUrl = data.get(DATA_IMAGE_URL);

        Log.v(TAG, "programId = " + programId);
        Log.v(TAG, "startTime = " + programStart);
        Log.v(TAG, "title = " + title);
        Log.v(TAG, "message = " + message);
        Log.v(TAG, "channel = " + channel);
        Log.v(TAG, "imageUrl = " + imageUrl);

        Crashlytics.log("programId = " + programId);
        Crashlytics.log("startTime = " + programStart);
        Crashlytics.log("title = " + title);
        Crashlytics.log("message from server = " + message);
        Crashlytics.log("channel = " + channel);
        Crashlytics.log("imageUrl = " + imageUrl);

        // The server sends seconds, so a start of 1000 becomes 1000000 ms and the cut-off is
        // 2800000 ms; a current time of 3000000 ms drops the message.
        long startTime = Long.parseLong(programStart) * 1000;
        long thirtyMinutesInMillis = 30L * DateUtils.MINUTE_IN_MILLIS;
        long thirtyMinutesAfterProgramStart = startTime + thirtyMinutesInMillis;
        long now = System.currentTimeMillis();
        if (thirtyMinutesAfterProgramStart < now) {
            // program is already in the past... don't show it.
            RuntimeException e = new RuntimeException("GCM message skipped since it was for a program that started more than 30 min ago");
            Crashlytics.logException(e);
            Log.w(TAG, e.getMessage());
            return;
        }

        // The visible text is the resource string, a space and the channel name.
        String notificationMessage = getString(R.string.notification_followed_message) + " " + channel;

        // Receives the millisecond start time and the program id along with the server's title.
        NotificationsHelper.displayFollowedSeriesNotification(getApplicationContext(), title, notificationMessage, programId, startTime);
    }
}
