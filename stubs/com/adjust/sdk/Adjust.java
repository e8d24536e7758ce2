// Stand-in for the Adjust attribution SDK (ad service, not rebuilt): it keeps what it is given,
// logs it, and runs sessions locally. Nothing is sent anywhere.
package com.adjust.sdk;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.UUID;

public class Adjust {

    private static final String TAG = "Adjust";
    private static AdjustConfig config = null;
    private static boolean enabled = true;
    private static String adid = null;

    public static void onCreate(AdjustConfig adjustConfig) {
        config = adjustConfig;
        Log.d(TAG, "onCreate " + config.appToken + " " + config.environment + " log level " + config.logLevel);
    }

    /** A resumed, enabled SDK tracks a session; the first one assigns the device's adid. */
    public static void onResume() {
        if (config == null) {
            return;
        }
        if (!enabled) {
            Log.d(TAG, "session not tracked: disabled");
            if (config.failedListener != null) {
                AdjustSessionFailure failure = new AdjustSessionFailure();
                failure.message = "Adjust is disabled";
                config.failedListener.onFinishedSessionTrackingFailed(failure);
            }
            return;
        }
        // The adid is a local random UUID rather than one from Adjust's backend, and listeners run
        // synchronously here.
        if (adid == null) {
            adid = UUID.randomUUID().toString().replace("-", "");
        }
        Log.d(TAG, "session tracked " + adid);
        if (config.succeededListener != null) {
            AdjustSessionSuccess success = new AdjustSessionSuccess();
            success.adid = adid;
            config.succeededListener.onFinishedSessionTrackingSucceeded(success);
        }
    }

    public static void onPause() {
        Log.d(TAG, "onPause");
    }

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
        Log.d(TAG, "setEnabled " + isEnabled);
    }

    public static void trackMeasurementConsent(boolean consent) {
        Log.d(TAG, "trackMeasurementConsent " + consent);
    }

    public static void setPushToken(String token, Context context) {
        Log.d(TAG, "setPushToken " + token);
    }

    public static String getAdid() {
        return adid;
    }

    /** Reads the Google advertising id with Play services' own client; null when it can't. */
    public static void getGoogleAdId(Context context, OnDeviceIdsRead onDeviceIdsRead) {
        String googleAdId = null;
        try {
            // Runs on the caller's thread; AdvertisingIdClient throws on the main thread, so there
            // the callback gets null.
            googleAdId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
        } catch (Exception e) {
            Log.d(TAG, "no Google advertising id: " + e);
        }
        onDeviceIdsRead.onGoogleAdIdRead(googleAdId);
    }

    public static void trackEvent(AdjustEvent event) {
        if (enabled) {
            Log.d(TAG, "trackEvent " + event);
        }
    }
}
