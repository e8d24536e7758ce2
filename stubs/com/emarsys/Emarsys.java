// Stand-in for the Emarsys marketing push SDK (not served): it keeps its application code, the
// contact and the push token, and logs them. Nothing is sent anywhere.
package com.emarsys;

import android.app.Application;
import android.util.Log;

public class Emarsys {

    private static final String TAG = "Emarsys";
    private static Push push = null;
    private static String contact = null;

    /** getPush answers null until setup has run. */
    public static void setup(Application application, String applicationCode) {
        push = new Push();
        Log.d(TAG, "setup " + applicationCode);
    }

    public static Push getPush() {
        return push;
    }

    public static void setContact(String contactFieldValue) {
        contact = contactFieldValue;
        Log.d(TAG, "setContact " + contact);
    }

    public static class Push {
        private String pushToken = null;

        public void setPushToken(String token) {
            pushToken = token;
            Log.d(TAG, "setPushToken " + pushToken);
        }
    }
}
