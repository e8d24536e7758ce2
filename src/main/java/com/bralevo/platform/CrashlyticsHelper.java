/*
 * Static setters that forward a string, int or float pair to FirebaseCrashlytics. A later call
 * with the same key replaces the earlier value in later reports.
 */
package com.bralevo.platform;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * Custom keys attached to crash reports.
 */
public class CrashlyticsHelper {

    public static void setString(String key, String value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setInt(String key, int value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    public static void setFloat(String key, float value) {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }
}
