/*
 * Static methods share one stored activity and two flags, so the order of calls matters.
 * setMainActivity must run first: it reads the switch and initializes the SDK with a conversion
 * listener. setQtApplicationStarted then starts tracking. onResume starts the SDK again and
 * onNewIntent passes deep links, and both act only while the switch is on.
 */
package com.bralevo.analitycs;

import android.app.Activity;
import android.content.Intent;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;

import org.json.JSONObject;

import java.util.Map;

import eu.tormetor.poker.cz.R;

/**
 * AppsFlyer attribution, switched on by the bool resource appsflyer_on. Its conversion data is
 * handed to ScreenUtils as JSON, where the Qt side reads it. The SDK is started once the Qt
 * application runs, and again on every resume after that.
 */
public class Analytics {

    private static Activity m_activity = null;
    private static boolean m_bAppsFlyerOn = false;
    private static boolean m_bQtApplicationStarted = false;

    public static void setMainActivity(Activity activity) {
        m_activity = activity;
        try {
            // If this read or the init below throws, the catch leaves the switch at its initial
            // false, so every later method in this class does nothing.
            m_bAppsFlyerOn = activity.getResources().getBoolean(R.bool.appsflyer_on);
            PokerLog.i(Analytics.class.getName(), "AppsFlyer on: " + m_bAppsFlyerOn);
            if (m_bAppsFlyerOn) {
                AppsFlyerLib.getInstance().init(activity.getString(R.string.appsflyer_devkey_android), new AppsFlyerConversionListener() {
                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        // The whole map becomes one JSON object string, one member per conversion
                        // field, and replaces what the Qt side can read.
                        ScreenUtils.getInstance().setAppsFlyerJSONData(new JSONObject(conversionData).toString());
                    }

                    @Override
                    public void onConversionDataFail(String error) {
                        PokerLog.e(Analytics.class.getName(), "AppsFlyer conversion data failed: " + error);
                    }
                }, activity.getApplicationContext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setQtApplicationStarted(boolean bQtApplicationStarted) {
        m_bQtApplicationStarted = bQtApplicationStarted;
        // A start needs the switch, the started flag and a stored activity. Calling with false
        // only clears the flag, which stops later onResume calls from starting the SDK.
        if (m_bAppsFlyerOn && m_bQtApplicationStarted && m_activity != null) {
            AppsFlyerLib.getInstance().start(m_activity);
        }
    }

    public static void onNewIntent(Activity activity, Intent intent) {
        if (m_bAppsFlyerOn) {
            AppsFlyerLib.getInstance().performOnDeepLinking(intent, activity);
        }
    }

    public static void onResume(Activity activity) {
        // Unlike setQtApplicationStarted, this starts the SDK with the activity passed in, not the
        // stored one.
        if (m_bAppsFlyerOn && m_bQtApplicationStarted) {
            AppsFlyerLib.getInstance().start(activity);
        }
    }
}
