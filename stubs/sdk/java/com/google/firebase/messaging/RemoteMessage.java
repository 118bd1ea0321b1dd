package com.google.firebase.messaging;

import java.util.Map;

/**
 * Stand-in for Firebase Cloud Messaging's message (com.google.firebase.messaging.RemoteMessage).
 * Only its data payload, which a host or a test hands in through the constructor.
 */
public final class RemoteMessage {

    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        // Null if built with null, unlike the real one, which always gives a map.
        return data;
    }
}
