// Stand-in for Firebase's RemoteMessage, written from the app's callers. The host builds it from the
// message's extras, as FCM delivers them: keys gcm.notification.title / gcm.notification.body make
// the notification part, the other keys (except gcm.*, google.* and from) the data map.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.startsWith("gcm.") && !key.startsWith("google.") && !key.equals("from")) {
                data.put(key, extras.getString(key));
            }
        }
        return data;
    }

    public Notification getNotification() {
        if (extras.containsKey("gcm.notification.title") || extras.containsKey("gcm.notification.body")) {
            return new Notification(extras.getString("gcm.notification.title"), extras.getString("gcm.notification.body"));
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;

        private Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
