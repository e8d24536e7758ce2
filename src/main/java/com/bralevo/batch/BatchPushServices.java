/*
 * The key is read through the JavaXMLParser singleton, so its init must have run before
 * setMainActivity. Otherwise the lookup yields an empty string and Batch is neither configured nor
 * started.
 */
package com.bralevo.batch;

import android.app.Activity;

import com.batch.android.Batch;
import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;

/**
 * Sets Batch push up with the API key from the settings and starts it with the main activity.
 */
public class BatchPushServices {

    private static Activity m_activity = null;

    public static void setMainActivity(Activity activity) {
        try {
            PokerLog.i(BatchPushServices.class.getName(), "===== BatchPushServices setMainActivity");
            m_activity = activity;
            String apiKey = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.batch.api.key.android");
            // Without an API key Batch is left unconfigured.
            if (!apiKey.isEmpty()) {
                Batch.setConfig(new Batch.Config(apiKey));
                Batch.onStart(m_activity);
            }
        } catch (Exception ex) {
            // Any exception from the Batch calls is printed and swallowed, so the caller goes on
            // without push.
            ex.printStackTrace();
        }
    }
}
