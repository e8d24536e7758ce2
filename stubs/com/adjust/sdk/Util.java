// Stand-in for the Adjust attribution SDK (ad service, not rebuilt): it keeps what it is given,
// logs it, and runs sessions locally. Nothing is sent anywhere.
package com.adjust.sdk;

import java.util.Map;

public class Util {

    /** Adjust's uninstall detection push says so in its "adjust_purpose" field. */
    public static boolean isAdjustUninstallDetectionPayload(Map<String, String> payload) {
        return payload != null && "uninstall detection".equals(payload.get("adjust_purpose"));
    }
}
