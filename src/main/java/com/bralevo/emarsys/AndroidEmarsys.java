/*
 * The code is read through the JavaXMLParser singleton, which must be initialized first. It is
 * passed with the activity's Application object to Emarsys.setup.
 */
package com.bralevo.emarsys;

import android.app.Activity;

import com.bralevo.PokerLog;
import com.bralevo.xmlParser.JavaXMLParser;
import com.emarsys.Emarsys;

/**
 * Sets Emarsys up with the application code from the settings.
 */
public class AndroidEmarsys {

    private static Activity m_activity = null;

    public static void setMainActivity(Activity activity) {
        try {
            PokerLog.i(AndroidEmarsys.class.getName(), "===== AndroidEmarsys setMainActivity");
            m_activity = activity;
            String applicationCode = JavaXMLParser.getInstance().GetXMLValueAsString("emarsys.application.code");
            // Without an application code Emarsys is left unconfigured.
            if (!applicationCode.isEmpty()) {
                Emarsys.setup(m_activity.getApplication(), applicationCode);
            }
        } catch (Exception ex) {
            // A setup failure is printed and swallowed, so it does not propagate to whoever called
            // setMainActivity.
            ex.printStackTrace();
        }
    }
}
