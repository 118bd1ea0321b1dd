package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase Cloud Messaging's service base class
 * (com.google.firebase.messaging.FirebaseMessagingService), which is not served by any reachable
 * registry. It is a plain Service whose two callbacks the app's service overrides; nothing pushes
 * here, so they run only when a host or a test calls them with a token or a RemoteMessage.
 */
public class FirebaseMessagingService extends Service {

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
