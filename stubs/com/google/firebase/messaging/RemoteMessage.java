// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message read from the extras of the
// MESSAGING_EVENT intent ("from", the notification keys "gcm.notification.*"/"gcm.n.*", and the
// data pairs, i.e. every other key that is not reserved).
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public final class RemoteMessage {

    private final Bundle bundle;

    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            if (value instanceof String && !key.equals("from") && !key.equals("message_type")
                    && !key.equals("collapse_key") && !key.startsWith("google.") && !key.startsWith("gcm.")) {
                data.put(key, (String) value);
            }
        }
        return data;
    }

    public Notification getNotification() {
        // Only the body is read here; Firebase's Notification also carries title, icon and other
        // fields.
        String body = bundle.getString("gcm.notification.body", bundle.getString("gcm.n.body"));
        return body != null ? new Notification(body) : null;
    }

    public static class Notification {
        private final String body;

        Notification(String body) {
            this.body = body;
        }

        public String getBody() {
            return body;
        }
    }
}
