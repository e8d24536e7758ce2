// Stand-in for the AppsFlyer attribution SDK (ad service, not rebuilt): the listener that gets the
// install's conversion data.
package com.appsflyer;

import java.util.Map;

/**
 * Lacks the real interface's app-open attribution callbacks.
 */
public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);
}
