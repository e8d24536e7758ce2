// Stand-in for Firebase Cloud Messaging's push message: the host builds one with a sender, a data
// map and an optional notification payload.
package com.google.firebase.messaging;

import android.net.Uri;

import java.util.Map;

public class RemoteMessage {

    private final String from;
    private final Map<String, String> data;
    private final Notification notification;

    /**
     * The real class is built from a Bundle; here the sender, data and notification are passed in
     * directly.
     */
    public RemoteMessage(String from, Map<String, String> data, Notification notification) {
        this.from = from;
        this.data = data;
        this.notification = notification;
    }

    /**
     * Returns whatever was passed, so null is possible; the real getData gives an empty map when
     * there is no data.
     */
    public Map<String, String> getData() {
        return data;
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final Uri imageUrl;
        private final String channelId;

        public Notification(String title, String body, Uri imageUrl, String channelId) {
            this.title = title;
            this.body = body;
            this.imageUrl = imageUrl;
            this.channelId = channelId;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public Uri getImageUrl() {
            return imageUrl;
        }

        public String getChannelId() {
            return channelId;
        }
    }
}
