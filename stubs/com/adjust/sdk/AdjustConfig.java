// Stand-in for the Adjust attribution SDK (ad service, not rebuilt): it keeps what it is given,
// logs it, and runs sessions locally. Nothing is sent anywhere.
package com.adjust.sdk;

import android.content.Context;

public class AdjustConfig {

    public static final String ENVIRONMENT_SANDBOX = "sandbox";
    public static final String ENVIRONMENT_PRODUCTION = "production";

    final String appToken;
    final String environment;
    LogLevel logLevel = LogLevel.INFO;
    OnSessionTrackingSucceededListener succeededListener;
    OnSessionTrackingFailedListener failedListener;

    public AdjustConfig(Context context, String appToken, String environment) {
        // Context is ignored, and neither the token nor the environment is checked, unlike the
        // real SDK.
        this.appToken = appToken;
        this.environment = environment;
    }

    public void setLogLevel(LogLevel logLevel) {
        this.logLevel = logLevel;
    }

    public void setOnSessionTrackingSucceededListener(OnSessionTrackingSucceededListener listener) {
        succeededListener = listener;
    }

    public void setOnSessionTrackingFailedListener(OnSessionTrackingFailedListener listener) {
        failedListener = listener;
    }
}
