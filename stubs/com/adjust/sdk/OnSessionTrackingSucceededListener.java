// Stand-in for the Adjust attribution SDK (ad service, not rebuilt): it keeps what it is given,
// logs it, and runs sessions locally. Nothing is sent anywhere.
package com.adjust.sdk;

public interface OnSessionTrackingSucceededListener {
    void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData);
}
