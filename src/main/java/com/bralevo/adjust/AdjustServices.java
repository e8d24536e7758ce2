/*
 * Reads Adjust settings from the XML configuration through the JavaXMLParser singleton and, if an
 * app token is present, starts the Adjust SDK with them. Optional session listeners pass the
 * Adjust ADID on to native code through ScreenUtils. After Adjust starts, the code registers the
 * lifecycle callbacks, applies the opt-out flags and requests the FCM token asynchronously. The
 * static m_activity links setMainActivity to that later token callback. Lifecycle forwarding to
 * Adjust begins only once setMainActivity has run with a non-empty token.
 */
package com.bralevo.adjust;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustSessionFailure;
import com.adjust.sdk.AdjustSessionSuccess;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.OnSessionTrackingFailedListener;
import com.adjust.sdk.OnSessionTrackingSucceededListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.bralevo.PokerLog;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.xmlParser.JavaXMLParser;

/**
 * Sets up Adjust tracking from the XML configuration and forwards the main activity's
 * resume/pause events to Adjust.
 */
public class AdjustServices {

    /**
     * Static so the asynchronous FCM callback can still reach the application context after
     * setMainActivity returns; each call replaces it.
     */
    private static Activity m_activity = null;
    /**
     * A single shared instance, so the unregister and register calls below always act on the same
     * object, which is what keeps it registered only once.
     */
    private static final AdjustLifecycleCallbacks m_lifecycleCallbacks = new AdjustLifecycleCallbacks();
    public static void setMainActivity(Activity activity) {
        try {
            Log.i("AdjustServices", "===== AdjustServices setMainActivity");
            m_activity = activity;

            //adjust
            String appToken = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.adjust.appid.android");
            // A null or empty token skips all Adjust setup, including lifecycle forwarding and the
            // FCM token, so Adjust is never started.
            if (appToken != null && !appToken.isEmpty()) {
                // The production flag chooses both the environment and the log level: false gives
                // the sandbox environment with VERBOSE logging, and true gives production with the
                // default level.
                final boolean is_production = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.production");
                String environment = is_production ? AdjustConfig.ENVIRONMENT_PRODUCTION : AdjustConfig.ENVIRONMENT_SANDBOX;
                AdjustConfig config = new AdjustConfig(m_activity, appToken, environment);

                if (!is_production) {
                    config.setLogLevel(LogLevel.VERBOSE);
                }

                //pass the adjust ADID to native code so it can be stored locally
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.fdj.local.storage.ids")) {
                    //track the ADID
                    config.setOnSessionTrackingSucceededListener(new OnSessionTrackingSucceededListener() {
                        @Override
                        public void onFinishedSessionTrackingSucceeded(AdjustSessionSuccess sessionSuccessResponseData) {
                            Log.i("AdjustServices", "===== AdjustServices tracking success");
                            // Runs for each successful session tracking, so native code may
                            // receive the ADID more than once.
                            ScreenUtils.getInstance().cppSetAdjustADID(sessionSuccessResponseData.adid);
                        }
                    });
                    config.setOnSessionTrackingFailedListener(new OnSessionTrackingFailedListener() {
                        @Override
                        public void onFinishedSessionTrackingFailed(AdjustSessionFailure sessionFailureResponseData) {
                            // Failures are only logged, and no ADID is passed to native code in
                            // this case.
                            PokerLog.i("===== AdjustServices tracking failed:", sessionFailureResponseData.message);
                        }
                    });
                }

                // The config, including its listeners and log level, is fully built before it is
                // handed over here, and the steps below act on the SDK once it has started.
                Adjust.onCreate(config);

                // The callbacks are registered on the Application, so resume and pause of every
                // activity in the app reach Adjust, not just this one. They are registered once,
                // however often this runs.
                if (m_activity.getApplication() != null) {
                    // forward activity resume/pause to Adjust
                    m_activity.getApplication().unregisterActivityLifecycleCallbacks(m_lifecycleCallbacks);
                    m_activity.getApplication().registerActivityLifecycleCallbacks(m_lifecycleCallbacks);
                }

                //Check if user turned adjust off
                boolean user_adjust_opt_out = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.opt.out");
                //if adjust stays on, check if measurement tracking was turned off
                boolean user_adjust_track_opt_out = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.track.opt.out");

                // A full opt-out takes precedence: when both flags are true, only
                // setEnabled(false) runs and measurement consent is left as it is.
                if (user_adjust_opt_out) {
                    Adjust.setEnabled(false);//true: adjust collects data; false: adjust does nothing and do not collect data
                } else if (user_adjust_track_opt_out) {
                    Adjust.trackMeasurementConsent(false);
                }

                //FCM token
                try {
                    // The token request is asynchronous, so the listener reads m_activity when it
                    // completes; if setMainActivity has been called again in the meantime, that is
                    // the newer activity.
                    FirebaseMessaging.getInstance().getToken()
                            .addOnCompleteListener(new OnCompleteListener<String>() {
                                @Override
                                public void onComplete(Task<String> task) {
                                    if (!task.isSuccessful()) {
                                        Log.i("===== Adjust FCM", "token failed");
                                        return;
                                    }
                                    // Get new FCM registration token
                                    String new_fcm_token = task.getResult();

                                    Log.i("===== Adjust FCM registration token is", "received");

                                    // Null or empty tokens are dropped without calling Adjust.
                                    if (new_fcm_token == null || new_fcm_token.equals("") || new_fcm_token.isEmpty()) {
                                        return;
                                    }
                                    try {
                                        Log.i("Adjust", "====== Adjust new token set");
                                        // Errors from handing over the token are caught here, so
                                        // they do not escape the completion callback.
                                        Adjust.setPushToken(new_fcm_token, m_activity.getApplicationContext());
                                    } catch (Exception ex) {
                                        Log.i("===== Adjust FCM registration set token", "exception");
                                        ex.printStackTrace();
                                    }

                                }
                            });
                } catch (Exception ex) {
                    // Errors from starting the token request are swallowed, so the Adjust setup
                    // already done stays in effect.
                    ex.printStackTrace();
                    Log.i("===== Adjust FCM registration", "exception");
                }

            }
        } catch (Exception ex){
            // Any error during setup is printed and swallowed; steps that already ran, such as
            // Adjust.onCreate, stay in place, and later steps are skipped.
            ex.printStackTrace();
        }
    }

    /**
     * Of all the lifecycle events, only resume and pause are acted on, becoming Adjust.onResume
     * and Adjust.onPause; every other callback is left empty.
     */
    private static final class AdjustLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

        }

        @Override
        public void onActivityStarted(Activity activity) {

        }

        @Override
        public void onActivityResumed(Activity activity) {
            Log.i("AdjustServices", "===== AdjustServices onActivityResumed");
            Adjust.onResume();
        }

        @Override
        public void onActivityPaused(Activity activity) {
            Log.i("AdjustServices", "===== AdjustServices onActivityPaused");
            Adjust.onPause();
        }

        @Override
        public void onActivityStopped(Activity activity) {

        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

        }

        @Override
        public void onActivityDestroyed(Activity activity) {

        }
    }
}
