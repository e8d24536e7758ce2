/*
 * Bridges the Android activity and native code through static state. setMainActivity stores the
 * activity that the display, URL, review, cookie, splash and exit helpers read, so it must run
 * before them; only openUrl and hideSplashScreen check it for null. The singleton's instance
 * methods pass lifecycle, back-button, orientation, push and OAuth events to native methods.
 * openUrl posts intent work to the UI thread and blocks for its result, while openReviewController
 * chains Play review tasks and calls a native fallback when they fail.
 */
package com.bralevo.platform;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.MailTo;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Surface;
import android.webkit.CookieManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.bralevo.PokerActivity;
import com.bralevo.PokerLog;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class ScreenUtils {

    /**
     * Keys of deviceOrientationMap: 0 any, 1 portrait, 2 landscape.
     */
    private static final int DeviceOrientation_Any = 0,
            DeviceOrientation_Portrait = 1,
            DeviceOrientation_Landscape = 2;
    private static int allowedDeviceOrientaion;
    /**
     * volatile is needed for the double-checked locking in getInstance, so that no thread can see
     * a reference to an object that is only partly built.
     */
    private volatile static ScreenUtils instance = null;

    /**
     * Written by onResume and onPause. It starts as true before any lifecycle call.
     */
    public static boolean isForeground = true;

    private ScreenUtils() {
    }

    /**
     * The first null check skips the lock once the instance exists. The second check, inside the
     * lock, stops two threads that both passed the first check from each creating an instance.
     */
    public static ScreenUtils getInstance() {
        if(instance == null) {
            synchronized (ScreenUtils.class) {
                if (instance == null) {
                    instance = new ScreenUtils();
                }
            }
        }
        return instance;
    }

    /**
     * Called when the review request fails, when the launch is cancelled or fails, or when the
     * manager or review info is null.
     */
    private static native void cppOnHandleAppReviewFailedOpenGooglePlay();

    /**
     * Stays null until setMainActivity runs. Most static helpers dereference it without a check.
     */
    private static Activity mainActivity_ = null;
    /**
     * Kept in static fields so that the anonymous listeners in openReviewController can reach the
     * manager and info across the asynchronous steps.
     */
    private static ReviewInfo m_reviewInfo = null;
    private static ReviewManager m_reviewManager = null;
    private static Activity _getMainActivity() {
        return mainActivity_;
    }

    /**
     * Returns false at once if there is no activity. Otherwise the intent is started on the UI
     * thread and the caller waits up to 5 seconds. The result is true only if startActivity
     * returned without throwing within that time. Exceptions inside the task are caught and turned
     * into false, so get only throws on timeout or interruption.
     */
    public static boolean openUrl(final String url) {

        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl("+url+") ");
        Activity activity = _getMainActivity();
        if (activity == null) {
            return false;
        }

        FutureTask<Boolean> futureTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean result = false;
                try {
                    if (url.startsWith("mailto:")) {
                        MailTo mt = MailTo.parse(url);
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{mt.getTo()});
                        intent.putExtra(Intent.EXTRA_TEXT, mt.getBody());
                        intent.putExtra(Intent.EXTRA_SUBJECT, mt.getSubject());
                        intent.putExtra(Intent.EXTRA_CC, mt.getCc() == null ? null : new String[]{mt.getCc()});
                        intent.setType("message/rfc822");
                        ScreenUtils._getMainActivity().startActivity(intent);
                        result = true;
                    } else if (url.startsWith("tel:")) {
                        // ACTION_DIAL opens the dialer with the number filled in and does not
                        // place the call.
                        Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                        ScreenUtils._getMainActivity().startActivity(intent);
                        result = true;
                    } else {
                        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl2("+url+") ");
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        ScreenUtils._getMainActivity().startActivity(intent);
                        result = true;
                    }
                }
                catch (Exception e)
                {
                    // For example, when no installed app handles the intent, result stays false.
                    PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception startActivity: " + e.getMessage());
                }

                return result;
            }
        });

        // If openUrl is already running on the UI thread, runOnUiThread runs the task at once, so
        // the get below returns without waiting.
        _getMainActivity().runOnUiThread(futureTask);


        boolean result = false;
        try {
            // If the wait times out, the task is not cancelled. It may still start the activity
            // later, but this call has already returned false.
            result = futureTask.get(5, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl Exception FutureTask: " + e.getMessage());
        }

        PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.openUrl result: "+result);
        return result;
    }

    /**
     * Replaces the shared activity reference used by every static helper. Passing null makes
     * openUrl and hideSplashScreen do nothing, while the other helpers would throw.
     */
    public static void setMainActivity(Activity activity) {
        PokerLog.i(ScreenUtils.class.getName(), "setMainActivity()");
        mainActivity_ = activity;
    }

     /**
      * Everything runs on the UI thread. requestReviewFlow fetches a ReviewInfo, and on success
      * launchReviewFlow shows the in-app review. The native fallback is called on each failure
      * path of the tasks. An exception thrown while creating the manager or the request is only
      * logged and does not call the fallback.
      */
     public static void openReviewController() {
         mainActivity_.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 try {
                     ScreenUtils.m_reviewManager = ReviewManagerFactory.create(ScreenUtils.mainActivity_.getApplicationContext());
                     Task<ReviewInfo> request = ScreenUtils.m_reviewManager.requestReviewFlow();
                     // If either the manager or the request is null, no listener is attached and
                     // the fallback runs at once.
                     if(ScreenUtils.m_reviewManager != null && request != null) {
                         request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
                             @Override
                             public void onComplete(Task<ReviewInfo> task) {
                                 if (task.isSuccessful()) {
                                     PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task is successful");
                                     // The review info is stored in the static field and then used
                                     // at once for the launch below.
                                     ScreenUtils.m_reviewInfo = task.getResult();
                                     try {
                                         if (ScreenUtils.m_reviewManager != null && ScreenUtils.m_reviewInfo != null) {
                                             Task<Void> flow = ScreenUtils.m_reviewManager.launchReviewFlow(ScreenUtils.mainActivity_, ScreenUtils.m_reviewInfo);
                                             flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                                                 @Override
                                                 public void onComplete(Task<Void> task) {
                                                     // A flow that finishes without success and without
                                                     // cancellation does nothing here. The failure
                                                     // listener below handles that case.
                                                     if (task.isSuccessful()) {
                                                         PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is successful");
                                                     } else if (task.isCanceled()) {
                                                         ScreenUtils.cppOnHandleAppReviewFailedOpenGooglePlay();
                                                         PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is not successful");
                                                     }
                                                 }
                                             });
                                             // A failed flow calls the native fallback here, a
                                             // cancelled one in the completion listener.
                                             flow.addOnFailureListener(new OnFailureListener(){
                                                 @Override
                                                 public void onFailure(Exception e) {
                                                     ScreenUtils.cppOnHandleAppReviewFailedOpenGooglePlay();
                                                     PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task is failed: " + e.getMessage());
                                                 }
                                             });
                                         } else {
                                             ScreenUtils.cppOnHandleAppReviewFailedOpenGooglePlay();
                                             PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview task null pointers");
                                         }
                                     } catch (Exception e) {
                                         PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.LaunchReview creation: " + e.getMessage());
                                     }
                                 } else {
                                     ScreenUtils.cppOnHandleAppReviewFailedOpenGooglePlay();
                                     PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task is not successful");
                                 }
                             }
                         });
                     } else {
                         ScreenUtils.cppOnHandleAppReviewFailedOpenGooglePlay();
                         PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewRequest task null pointers");
                     }
                 } catch (Exception e) {
                     PokerLog.i(ScreenUtils.class.getName(), "ScreenUtils.ReviewManager creation: " + e.getMessage());
                 }
             }
         });
    }

    /**
     * Returns the full physical display height in dp, truncated to an int. For example, real.y
     * 2400 at density 3.0 gives 800. If getRealSize does not exist, heightPixels from getMetrics
     * is used instead, which can leave out system decorations.
     */
    public static int getScreenHeight()
    {
        int screenHeight = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Point real = new Point();
            mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(real);
            screenHeight = (int) (real.y / metrics.density);
        }
        catch (NoSuchMethodError e){
            PokerLog.i("error", "getScreenHeight can't work");
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenHeight = (int) (metrics.heightPixels / metrics.density);
        }
        return screenHeight;
    }

    /**
     * Same as getScreenHeight for the x axis. For example, real.x 1080 at density 2.625 gives 411.
     */
    public static int getScreenWidth()
    {
        int screenWidth = 0;
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            Point real = new Point();
            mainActivity_.getWindowManager().getDefaultDisplay().getRealSize(real);
            screenWidth = (int) (real.x / metrics.density);
        }
        catch (NoSuchMethodError e){
            PokerLog.i("error", "getScreenWidth can't work");
            DisplayMetrics metrics = new DisplayMetrics();
            mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            screenWidth = (int) (metrics.widthPixels / metrics.density);
        }
        return screenWidth;
    }

    /**
     * The result depends only on the physical diagonal: 1 if it is 7 inches or more, otherwise 0.
     * The size-class check is only logged. For example, 1200x1920 px at 320 dpi on both axes gives
     * 3.75 and 6.0 inches, a diagonal of about 7.08, so the result is 1.
     */
    public static int isTablet()
    {
        boolean byMask = (mainActivity_.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        PokerLog.i("isTablet","isTablet: byMask:"+(byMask ? 1 : 0));

        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        double widthInches = metrics.widthPixels / metrics.xdpi;
        double heightInches = metrics.heightPixels / metrics.ydpi;
        double screenInches = Math.sqrt(Math.pow(widthInches, 2) + Math.pow(heightInches, 2));

        PokerLog.i("isTablet","isTablet: screenInches:"+screenInches);
        if (screenInches>=7)
            return 1;
        return 0;
    }

    /**
     * Pixels per dp: 2.0 means one dp covers two pixels.
     */
    public static float getDensity()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        mainActivity_.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        return metrics.density;
    }
    public void onOrientation(int orientation){
        onOrientationChanged(orientation);
    }

    /**
     * The flag is set before the native call, so native code sees isForeground already updated.
     */
    public void onResume() {
        isForeground = true;
        onNativeOnResume();
    }

    public void onPause() {
        isForeground = false;
        onNativeOnPause();
    }

    public void onBackButton() {
        PokerLog.i("ScreenUtils", "onBackButton");
        onNativeBackButton();
    }

    private native void onNativeBackButton();

    private static String m_appsFlyerJSONData = null;

    /**
     * An instance method that writes the static field, so the value is shared across the class.
     * The full value is logged.
     */
    public void setAppsFlyerJSONData(String val) {
        PokerLog.i("ScreenUtils", val);
        m_appsFlyerJSONData = val;
    }
    /**
     * Returns an empty string instead of null, so callers never get null before a value is set.
     */
    public static String getAppsFlyerJSONData(){
        if (m_appsFlyerJSONData != null)
            return m_appsFlyerJSONData;
        else
            return "";
    }

    private native void onNativeOnPause();

    private native void onNativeOnResume();

    private native void onOrientationChanged(int orientation);

    /**
     * Assumes the stored activity is a PokerActivity. Any other activity type throws
     * ClassCastException.
     */
    public static void hideSplashScreen() {
        PokerLog.i(ScreenUtils.class.getName(), "hideSplashScreen");
        if (_getMainActivity() != null) {
            ((PokerActivity)_getMainActivity()).hideSplashScreen();
        }
    }

    /**
     * System.exit(0) runs even when no activity is set, so the process always ends here.
     */
    public static void exit() {
        PokerLog.i(ScreenUtils.class.getName(), "exit");
        if (_getMainActivity() != null) {
            _getMainActivity().finishAndRemoveTask();
        }
        System.exit(0);
    }

    /**
     * Each handler below passes its arguments unchanged to the matching native method on this
     * instance.
     */
    public void handlePushNotificationClicked(String cmd, String data) {
        cppOnHandlePushNotificationClicked(cmd, data);
    }

    private native void cppOnHandlePushNotificationClicked(String cmd, String data);

    public void handleOAuthResponse(String uri) {
        cppOnHandleOAuthResponse(uri);
    }

    private native void cppOnHandleOAuthResponse(String uri);

    public void handleOAuthErrorReceived(String error, String errorDescription) {
        cppOnHandleOAuthErrorReceived(error, errorDescription);
    }

    private native void cppOnHandleOAuthErrorReceived(String error, String errorDescription);

    public native void cppSetAdjustADID(String adid);


    /**
     * Maps the 0, 1 and 2 codes to sensor-driven ActivityInfo constants. The double-brace
     * initializer creates an anonymous SparseIntArray subclass.
     */
    private final static SparseIntArray deviceOrientationMap = new SparseIntArray() {{
        put(DeviceOrientation_Portrait, ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        put(DeviceOrientation_Landscape, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        put(DeviceOrientation_Any, ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }};

    /**
     * The rotation alone cannot tell portrait from landscape, because the device's natural
     * orientation differs between devices, so the current pixel dimensions are used to infer it.
     * For example, a phone at ROTATION_90 with 2400x1080 px takes the first branch and returns
     * LANDSCAPE. A tablet whose natural orientation is landscape, at ROTATION_90 with 1200x1920
     * px, takes the second branch and returns PORTRAIT.
     */
    public static int getScreenOrientation()
    {
        int rotation = _getMainActivity().getWindowManager().getDefaultDisplay().getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        _getMainActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int orientation;
        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch(rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // Rotation only takes the four Surface values, so this branch and the one in the
                // second switch only satisfy the compiler that orientation is assigned.
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
                switch (rotation) {
                    case Surface.ROTATION_0:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                    case Surface.ROTATION_90:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                        break;
                    case Surface.ROTATION_180:
                        orientation =
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                        break;
                    case Surface.ROTATION_270:
                        orientation =
                                ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                        break;
                    default:
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                        break;
                }
            }

        return orientation;
    }

    /**
     * Returns the shorter side in dp whatever the orientation. For example, 1080x2400 px at
     * density 2.625 gives 411.4 and 914.3, so the result is 411.4.
     */
    public static float getDPWidth()
    {
        Activity activity = _getMainActivity();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        float dpHeight = dm.heightPixels / dm.density;
        float dpWidth  = dm.widthPixels / dm.density;
        if (dpWidth < dpHeight)
            return dpWidth;
        return dpHeight;
    }

    /**
     * Posts the work and returns at once, so the cookie may not be set yet when this method
     * returns.
     */
    public static void setCookies(final String url, final String cookie)
    {
        mainActivity_.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CookieManager.getInstance().setCookie(url, cookie);
            }
        });
    }

    /**
     * Returns true in every case, without checking the device, the activity or Play services.
     */
    public static boolean canOpenReviewController()
    {
        return true;
    }
}
