// Stand-in for the AppsFlyer attribution SDK (ad service, not rebuilt): it keeps its dev key and
// listener, works the conversion data out locally (organic unless a deep link opened the app, first
// launch only on the first start) and logs the events it is given. Nothing is sent anywhere.
package com.appsflyer;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {

    private static final String TAG = "AppsFlyerLib";
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private String devKey = null;
    private AppsFlyerConversionListener listener = null;
    private String deepLink = null;
    private boolean firstLaunch = true;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String key, AppsFlyerConversionListener conversionListener, Context context) {
        devKey = key;
        listener = conversionListener;
        return this;
    }

    /**
     * Calls the listener at once on the calling thread with data built locally, where the real SDK
     * answers asynchronously after contacting its servers.
     */
    public void start(Context context) {
        if (listener == null) {
            return;
        }
        if (devKey == null || devKey.isEmpty()) {
            listener.onConversionDataFail("no dev key");
            return;
        }
        Map<String, Object> conversionData = new HashMap<>();
        conversionData.put("af_status", deepLink == null ? "Organic" : "Non-organic");
        conversionData.put("is_first_launch", firstLaunch);
        if (deepLink != null) {
            conversionData.put("af_dp", deepLink);
        }
        firstLaunch = false;
        listener.onConversionDataSuccess(conversionData);
    }

    public void performOnDeepLinking(Intent intent, Context context) {
        if (intent != null && intent.getData() != null) {
            deepLink = intent.getDataString();
        }
    }

    public void logEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d(TAG, "logEvent " + eventName + " " + eventValues);
    }
}
