// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase.messaging): Firebase
// is not served. A message is read from a Bundle: "from", "to", "collapseKey", "messageId",
// "messageType", "sentTime" (long), "ttl" (int), "data" (a Bundle of strings) and, for a
// notification message, "notification" (a Bundle keyed by the Notification getters' names,
// "titleLocalizationArgs"/"bodyLocalizationArgs" as string arrays, "link" as text).
package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Bundle bundle;

    /**
     * Reads its own plain keys, unlike FCM's RemoteMessage, whose bundle holds keys such as
     * google.message_id, collapse_key, google.sent_time, google.ttl and gcm.n.title, and whose
     * data is the bundle's other keys rather than a nested "data" Bundle.
     */
    public RemoteMessage(Bundle bundle) {
        this.bundle = bundle;
    }

    public String getFrom() {
        return bundle.getString("from");
    }

    public String getTo() {
        return bundle.getString("to");
    }

    public String getCollapseKey() {
        return bundle.getString("collapseKey");
    }

    public String getMessageId() {
        return bundle.getString("messageId");
    }

    public String getMessageType() {
        return bundle.getString("messageType");
    }

    public long getSentTime() {
        return bundle.getLong("sentTime");
    }

    public int getTtl() {
        return bundle.getInt("ttl");
    }

    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        Bundle dataBundle = bundle.getBundle("data");
        if (dataBundle != null) {
            for (String key : dataBundle.keySet()) {
                data.put(key, dataBundle.getString(key));
            }
        }
        return data;
    }

    /** Null for a data-only message. */
    public Notification getNotification() {
        Bundle notification = bundle.getBundle("notification");
        return notification == null ? null : new Notification(notification);
    }

    public static class Notification {
        private final Bundle bundle;

        Notification(Bundle bundle) {
            this.bundle = bundle;
        }

        public String getTitle() {
            return bundle.getString("title");
        }

        public String getTitleLocalizationKey() {
            return bundle.getString("titleLocalizationKey");
        }

        public String[] getTitleLocalizationArgs() {
            return bundle.getStringArray("titleLocalizationArgs");
        }

        public String getBody() {
            return bundle.getString("body");
        }

        public String getBodyLocalizationKey() {
            return bundle.getString("bodyLocalizationKey");
        }

        public String[] getBodyLocalizationArgs() {
            return bundle.getStringArray("bodyLocalizationArgs");
        }

        public String getIcon() {
            return bundle.getString("icon");
        }

        public String getColor() {
            return bundle.getString("color");
        }

        public String getSound() {
            return bundle.getString("sound");
        }

        public String getTag() {
            return bundle.getString("tag");
        }

        public String getClickAction() {
            return bundle.getString("clickAction");
        }

        public Uri getLink() {
            String link = bundle.getString("link");
            return link == null ? null : Uri.parse(link);
        }
    }
}
