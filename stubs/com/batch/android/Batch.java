// Stand-in for the Batch push SDK (not served): it keeps its configuration, opt-in state and user
// data, and logs what it is given. Nothing is sent anywhere.
package com.batch.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Batch {

    private static final String TAG = "Batch";
    private static Config config = null;
    private static boolean optedIn = true;

    public static class Config {
        final String apiKey;

        public Config(String apiKey) {
            this.apiKey = apiKey;
        }
    }

    public static void setConfig(Config batchConfig) {
        config = batchConfig;
        Log.d(TAG, "setConfig " + config.apiKey);
    }

    /**
     * Only logs whether it would start, where the real SDK starts its session for the activity
     * here.
     */
    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart " + (config != null && optedIn ? "started" : "not started"));
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        Log.d(TAG, "onNewIntent " + intent);
    }

    public static void optIn(Context context) {
        optedIn = true;
        Log.d(TAG, "optIn");
    }

    public static void optOut(Context context) {
        optedIn = false;
        Log.d(TAG, "optOut");
    }

    public static class User {
        private static String identifier = null;
        private static final Map<String, String> attributes = new HashMap<>();

        public static Editor editor() {
            return new Editor();
        }

        public static void trackEvent(String event, String label) {
            if (optedIn) {
                Log.d(TAG, "trackEvent " + event + " " + label);
            }
        }
    }

    public static class Editor {
        private boolean identifierSet = false;
        private String identifier = null;
        private final Map<String, String> attributes = new HashMap<>();

        public Editor setIdentifier(String id) {
            identifierSet = true;
            identifier = id;
            return this;
        }

        public Editor setAttribute(String key, String value) {
            attributes.put(key, value);
            return this;
        }

        public void save() {
            if (identifierSet) {
                User.identifier = identifier;
            }
            User.attributes.putAll(attributes);
            Log.d(TAG, "user saved: identifier " + User.identifier + " attributes " + User.attributes);
        }
    }
}
