/*
 * Both values are read through the JavaXMLParser singleton, which must be initialized before
 * setMainActivity. They go with the application context to SFMCSdk.configure, and any exception is
 * printed and swallowed.
 */
package com.bralevo.salesforce;

import android.app.Activity;

import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

/**
 * Configures the Salesforce Marketing Cloud SDK with the app id and access token from the
 * settings. Requests made with SFMCSdk.requestSdk are answered once it is configured.
 */
public class SalesforceServices {

    private static Activity m_activity = null;

    public static void setMainActivity(Activity activity) {
        try {
            PokerLog.i(SalesforceServices.class.getName(), "===== SalesforceServices setMainActivity");
            m_activity = activity;
            String appId = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.app.id");
            String accessToken = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.salesforce.access.token");
            // Without an app id and access token the SDK is left unconfigured.
            if (!appId.isEmpty() && !accessToken.isEmpty()) {
                // Uses the application context, which lives as long as the process rather than as
                // long as this activity.
                SFMCSdk.configure(m_activity.getApplicationContext(), appId, accessToken);
            }
        } catch (Exception ex) {
            // After a failure the SDK stays unconfigured, as it does when a setting is empty.
            ex.printStackTrace();
        }
    }
}
