/*
 * Stores the activity handed to setMainActivity in a static field and logs the call.
 */
package com.bralevo.platform;

import android.app.Activity;

import com.bralevo.PokerLog;

public class SystemInfo {

    private static Activity mainActivity_ = null;

    static public void setMainActivity(Activity ma) {
        PokerLog.i(SystemInfo.class.getName(), "setMainActivity()");
        mainActivity_ = ma;
    }
}
