// Stand-in for the crash reporter (Firebase Crashlytics): it keeps the custom keys that a crash
// report would carry and logs each one. Nothing is sent anywhere.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {

    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();
    private final Map<String, Object> customKeys = new LinkedHashMap<>();

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /**
     * Takes any object, where the real class offers typed overloads for strings, booleans and
     * numbers.
     */
    public void setCustomKey(String key, Object value) {
        customKeys.put(key, value);
        Log.d("FirebaseCrashlytics", "custom key " + key + "=" + value);
    }
}
