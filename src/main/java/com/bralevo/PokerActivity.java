/*
 * Hosts a Qt application in the Android activity, wires device, analytics, push and location
 * helpers to it, and turns notification taps, deep links and WebView file-chooser requests into
 * calls on ScreenUtils or a WebView callback. onCreate adds a splash overlay before QtActivity
 * starts, loads the JavaXMLParser configuration that every later feature switch reads, records
 * device details through CrashlyticsHelper and registers this activity with the helper classes.
 * Two flags, set from outside through setQtApplicationStarted and setQtNativeModuleInitialized,
 * gate all forwarding. Lifecycle, back-key and orientation events reach ScreenUtils only once the
 * application has started. Intents that arrive before the native module is ready are stored and
 * replayed when the flag is set. File picking runs from processShowFileChooser through permission
 * requests and startFileChooserIntent to onActivityResult, which hands the chosen URIs to the
 * stored callback.
 */
package com.bralevo;

import android.Manifest;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.batch.android.Batch;
import com.bralevo.adjust.AdjustServices;
import com.bralevo.analitycs.Analytics;
import com.bralevo.batch.BatchPushServices;
import com.bralevo.emarsys.AndroidEmarsys;
import com.bralevo.platform.CrashlyticsHelper;
import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.LocationHelper;
import com.bralevo.platform.ScreenUtils;
import com.bralevo.platform.SystemInfo;
import com.bralevo.salesforce.SalesforceServices;
import com.bralevo.xmlParser.JavaXMLParser;
import com.salesforce.marketingcloud.sfmcsdk.SFMCSdk;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.qtproject.qt5.android.bindings.QtActivity;
import org.qtproject.qt5.android.bindings.QtApplication;

public class PokerActivity extends QtActivity {
    private int currentOrientation;
    private PowerManager.WakeLock wakeLock_;

    /**
     * Overlay view shown as its own window over the activity. It is non-null from
     * addSplashScreenIfNeeded until hideSplashScreen removes it, and that null check keeps a
     * second overlay from being added.
     */
    private View mSplashScreen = null;
    /**
     * Created with the activity, so it is bound to the constructing thread's looper and the
     * runnables posted to it (splash removal, OAuth callbacks, permission retries) run on that
     * thread.
     */
    private Handler handler = new Handler();

    /**
     * Set through setQtApplicationStarted. While false, back presses, resume/pause and orientation
     * changes are not passed to ScreenUtils.
     */
    private boolean m_bQtApllicationStarted = false;
    /**
     * Set through setQtNativeModuleInitialized. While false, the intent handlers store their
     * intent in one of the two fields below instead of calling ScreenUtils.
     */
    private boolean m_bQtNativeModuleInitialized = false;

    /**
     * Pending notification or batch-payload intent, replayed by setQtNativeModuleInitialized and
     * reset to null once it has been delivered. Both handleNotificationIntent and
     * handleBatchCustomPayload write this one slot, so a later intent replaces an earlier one.
     */
    private Intent m_notificationIntent = null;
    /**
     * Pending deep-link intent kept by handleDeeplinkStartIntent until the native module is ready.
     */
    private Intent m_deeplinkStartIntent = null;

    /**
     * Request code for the notification permission asked for in onCreate, matched in
     * onRequestPermissionsResult.
     */
    public static final int PERMISSION_ACCESS_POST_NOTIFICATIONS = 130;


    /**
     * Passing true lets the device dim and sleep as usual, and false keeps the screen on. onResume
     * passes false and onPause passes true, so the screen stays on only while the activity is in
     * the foreground.
     */
    public void enableIdleTimer(boolean enabled) {
        if (enabled) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Runs before super.onCreate, so the overlay window is in place before QtActivity's own
        // startup work begins.
        addSplashScreenIfNeeded();

        super.onCreate(savedInstanceState);

        // Must run before any GetXMLValueAsBool or GetXMLValueAsString call, because every feature
        // switch read below and in the handlers comes from this parser.
        JavaXMLParser.getInstance().init(getApplication().getApplicationContext());
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // All device keys are written inside one try block. An exception part way through skips
        // the remaining keys but does not stop onCreate.
        try
        {
            CrashlyticsHelper.setString("kernel", System.getProperty("os.version"));
            CrashlyticsHelper.setString("Build.DEVICE", Build.DEVICE);
            CrashlyticsHelper.setString("Build.VERSION.RELEASE", Build.VERSION.RELEASE);
            CrashlyticsHelper.setString("Build.VERSION.INCREMENTAL", Build.VERSION.INCREMENTAL);
            CrashlyticsHelper.setString("Build.VERSION.SDK", Build.VERSION.SDK);
            CrashlyticsHelper.setString("Build.BOARD", Build.BOARD);
            CrashlyticsHelper.setString("Build.BOOTLOADER", Build.BOOTLOADER);
            CrashlyticsHelper.setString("Build.BRAND", Build.BRAND);

            // One key per ABI with its index in the name, for example "Build.SUPPORTED_ABIS[0]",
            // "Build.SUPPORTED_ABIS[1]".
            for (int i = 0; i < Build.SUPPORTED_ABIS.length; i++)
            {
                CrashlyticsHelper.setString("Build.SUPPORTED_ABIS[" + i + "]", Build.SUPPORTED_ABIS[i]);
            }

            CrashlyticsHelper.setString("Build.DISPLAY", Build.DISPLAY);
            CrashlyticsHelper.setString("Build.FINGERPRINT", Build.FINGERPRINT);
            CrashlyticsHelper.setString("Build.HARDWARE", Build.HARDWARE);
            CrashlyticsHelper.setString("Build.HOST", Build.HOST);
            CrashlyticsHelper.setString("Build.ID", Build.ID);
            CrashlyticsHelper.setString("Build.MANUFACTURER", Build.MANUFACTURER);
            CrashlyticsHelper.setString("Build.MODEL", Build.MODEL);
            CrashlyticsHelper.setString("Build.PRODUCT", Build.PRODUCT);
            CrashlyticsHelper.setString("Build.SERIAL", Build.SERIAL);
            CrashlyticsHelper.setString("Build.TAGS", Build.TAGS);
            CrashlyticsHelper.setString("Build.TYPE", Build.TYPE);
            CrashlyticsHelper.setString("Build.UNKNOWN", Build.UNKNOWN);
            CrashlyticsHelper.setString("Build.USER", Build.USER);


            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            CrashlyticsHelper.setFloat("displayMetrics.density", metrics.density);
            CrashlyticsHelper.setInt("displayMetrics.densityDpi", metrics.densityDpi);
            CrashlyticsHelper.setFloat("displayMetrics.scaledDensity", metrics.scaledDensity);
            CrashlyticsHelper.setInt("displayMetrics.heightPixels", metrics.heightPixels);
            CrashlyticsHelper.setInt("displayMetrics.widthPixels", metrics.widthPixels);
            CrashlyticsHelper.setFloat("displayMetrics.xdpi", metrics.xdpi);
            CrashlyticsHelper.setFloat("displayMetrics.ydpi", metrics.ydpi);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        PokerLog.i(getClass().getName(), "Package Name: " + getApplicationContext().getPackageName());
        PokerLog.i(getClass().getName(), "__onCreate()");
        if ( getIntent() != null  && getIntent().getExtras() != null) {
            PokerLog.i(getClass().getName(), "__onCreate2()"+getIntent().getExtras().toString());
        }
        // Emarsys, batch, Salesforce and Adjust are registered only when their configuration
        // switch is on. Analytics, ScreenUtils, SystemInfo, DownloadTask and LocationHelper are
        // registered every time.
        boolean emarsysOn = JavaXMLParser.getInstance().GetXMLValueAsBool("emarsys.on");
        if ( emarsysOn ) {
            AndroidEmarsys.setMainActivity(this);
        }

        boolean ezPushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.ezpush.on");
        boolean batchPushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on");
        boolean salesforcePushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on");
        boolean adjustOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.adjust.on");
        Analytics.setMainActivity(this);

        ScreenUtils.setMainActivity(this);
        SystemInfo.setMainActivity(this);
        DownloadTask.setMainActivity(this);
        LocationHelper.setMainActivity(this);

        if ( batchPushOn ) {
            BatchPushServices.setMainActivity(this);
        }
        if (salesforcePushOn ) {
            SalesforceServices.setMainActivity(this);
        }


        // isTablet() returning 1 selects sensor landscape, so either landscape direction is
        // allowed. Any other value locks the activity to portrait.
        if (ScreenUtils.isTablet() == 1){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }  else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setStatusBarTranslucent(true);
        // With batch push on, a launch intent that carries a batch payload is consumed by
        // handleBatchCustomPayload and the generic handlers are skipped. Otherwise the intent goes
        // to both the notification and deep-link handlers, which store it if the native module is
        // not yet initialized.
        if(getIntent() != null) {
            boolean notificationIntent = true;
            if ( batchPushOn ) {
                notificationIntent = !handleBatchCustomPayload(getIntent());
            }
            if ( notificationIntent ) {
                handleNotificationIntent(getIntent());
                handleDeeplinkStartIntent(getIntent());
            }
        }

        // The notification permission is only asked for on API 33 and later, and only when at
        // least one push or tracking feature is on. The answer arrives in
        // onRequestPermissionsResult under PERMISSION_ACCESS_POST_NOTIFICATIONS.
        if ( ( adjustOn || emarsysOn || ezPushOn || batchPushOn || salesforcePushOn ) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
            Log.i(getClass().getName(), "===== PokerActivity request POST_NOTIFICATIONS permission");
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_ACCESS_POST_NOTIFICATIONS);
        }

        if ( adjustOn ) {
            AdjustServices.setMainActivity(this);
        }
    }

    /**
     * Shows the layout named by this activity's "android.app.splash_screen_layout" manifest
     * meta-data as a full-screen window added straight to the WindowManager. When the activity has
     * no meta-data, metaData is null and the resulting exception is caught, so no splash appears.
     */
    public void addSplashScreenIfNeeded(){
        try {
            Log.i(getClass().getName(), "addSplashScreenIfNeeded");
            ActivityInfo ai = getPackageManager().getActivityInfo(this.getComponentName(), PackageManager.GET_META_DATA);
            if (mSplashScreen == null && ai.metaData.containsKey("android.app.splash_screen_layout"))  {
                Log.i(getClass().getName(), "splash screen is going to be created");
                mSplashScreen = getLayoutInflater().inflate(ai.metaData.getInt("android.app.splash_screen_layout"), null);
                Log.i(getClass().getName(), "splash screen is going to be added");
                final WindowManager.LayoutParams wp = new WindowManager.LayoutParams();
                wp.gravity = Gravity.TOP;
                wp.x = 0;
                wp.y = 0;
                wp.height = ViewGroup.LayoutParams.MATCH_PARENT;
                wp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                // The window takes no touches and no focus, so input goes to the activity below.
                // It also keeps the screen on while attached and lays out over the whole screen.
                wp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
                wp.format = PixelFormat.TRANSLUCENT;
                wp.windowAnimations = 0;
                final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                if (mSplashScreen != null) {
                    // A view that already has a parent is attached, and adding it again would
                    // throw, so only a detached view is added.
                    if (mSplashScreen.getParent() == null) {
                        Log.i(getClass().getName(), "Add splash screen to view");
                        wm.addView(mSplashScreen, wp);
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void hideSplashScreen(){
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PokerLog.i(getClass().getName(), "splash screen is going to be hidden");
                if(mSplashScreen != null) {
                    mSplashScreen.setVisibility(View.INVISIBLE);
                    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                    if (wm != null) {
                        if(mSplashScreen.getParent() != null) {
                            wm.removeView(mSplashScreen);
                            mSplashScreen = null;
                            PokerLog.i(getClass().getName(), "splash screen removed from view");
                        }
                    }
                }
            }
        }, 1000);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        PokerLog.i(getClass().getName(), "[PokerActivity] onWindowFocusChanged: "+hasFocus);
        try
        {
            // hide the window content (e.g. in the recent apps preview) while unfocused
            if(hasFocus)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
            else
            {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Immersive mode is applied again on every focus change, since the system can bring the
        // bars back while the window is unfocused.
        super.onWindowFocusChanged(hasFocus);
        hideNavigationButtons();
    }

    /**
     * Applies sticky immersive fullscreen with the navigation and status bars hidden. The listener
     * calls this method again whenever the system UI visibility changes, so bars that reappear are
     * hidden again. Each call replaces the previously set listener.
     */
    public void hideNavigationButtons() {
        try {
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {

                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    hideNavigationButtons();
                }
            });
        }
        catch (Exception ex){
            PokerLog.e(getClass().getName(), ex.getMessage());
        }
    }

    /**
     * orientation is an ActivityInfo.SCREEN_ORIENTATION_* value applied after delay milliseconds.
     * The Handler is bound to the calling thread's looper, so this must be called from a thread
     * that has one.
     */
    public void changeOrientation(final int orientation,final int delay) {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(orientation);
            }
        }, delay);
    }

    /**
     * Handles two things carried by one intent. An OAuth redirect in the intent data is sent on
     * only when the native module is ready, and it is never stored for later. A tapped
     * notification, identified by a non-empty "sNotificationID" extra, is delivered through
     * handlePushNotificationClicked or stored in m_notificationIntent.
     */
    protected void handleNotificationIntent(Intent intent)
    {
        try
        {
            boolean bOAuth = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.oauth.intent.enabled");
            if (  m_bQtNativeModuleInitialized && bOAuth && intent != null && intent.getDataString() != null ) {
                final String sOAuthResponseUrl = intent.getDataString();
                if ( sOAuthResponseUrl != null )
                {
                    Log.e("====== PokerMessagingServices handleNotificationIntent", "data string received");
                }

                // Only data strings that contain "oauth" are treated as an OAuth response.
                // ScreenUtils receives the full string 1000 ms later on the handler thread.
                if ( sOAuthResponseUrl != null && !sOAuthResponseUrl.isEmpty() && sOAuthResponseUrl.contains("oauth")) {
                    // method will be run when handler thread will take execution
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e("====== PokerMessagingServices handleNotificationIntent", "send oauth response");
                            ScreenUtils.getInstance().handleOAuthResponse(sOAuthResponseUrl);
                        }
                    }, 1000);
                }
            }

            Log.e("====== PokerMessagingServices", "handleNotificationIntent");
            if(intent != null && intent.getExtras() != null)
            {
                final String id = intent.getStringExtra("sNotificationID");
                if(id != null && !id.isEmpty())
                {
                    Log.e("====== PokerMessagingServices handleNotificationIntent notification id", id);
                    if(m_bQtNativeModuleInitialized)
                    {
                        String deeplink = intent.getStringExtra("sDeepLink");
                        if(deeplink != null && !deeplink.isEmpty())
                        {
                            Log.e("====== PokerMessagingServices handleNotificationIntent", deeplink);
                            int index = deeplink.indexOf(".deeplink://");
                            //hard coded index
                            if ( index > 0 ) {
                                index = index + 12;
                                String sub = deeplink.substring(0, index);
                                // String.replace removes every occurrence of the prefix, not only
                                // the leading one.
                                deeplink = deeplink.replace(sub, "");
                            } else {
                                deeplink = null;
                            }
                        }

                        // The remaining path gets the "htcmd:" prefix, so "table/5" becomes
                        // "htcmd:table/5". A link that is missing, empty or without the marker
                        // still reports the click, with an empty deep link.
                        if ( deeplink != null &&  !deeplink.isEmpty() )
                        {
                            deeplink = "htcmd:"+deeplink;
                            Log.e("====== PokerMessagingServices handleNotificationIntent final deeplink", deeplink);
                            ScreenUtils.getInstance().handlePushNotificationClicked(id, deeplink);
                        }
                        else
                        {
                            Log.e("====== PokerMessagingServices handleNotificationIntent deeplink", "empty");
                            ScreenUtils.getInstance().handlePushNotificationClicked(id, "");
                        }

                        // The stored intent is cleared after delivery, so
                        // setQtNativeModuleInitialized does not deliver it a second time.
                        m_notificationIntent = null;
                    } else {
                        m_notificationIntent = intent;
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Delivers a deep link whose intent data contains the configured scheme, reporting it as a
     * click with an empty notification id. Before the native module is ready, the intent is kept
     * in m_deeplinkStartIntent instead. Nothing happens when no scheme is configured.
     */
    protected void handleDeeplinkStartIntent(Intent intent)
    {
        try
        {
            String deeplinkPrefix = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme");

            if (deeplinkPrefix != null  && !deeplinkPrefix.isEmpty() && !deeplinkPrefix.contains("://"))
            {
                deeplinkPrefix = deeplinkPrefix+("://");
            }

            Log.e("====== PokerActivity handleDeeplinkStartIntent scheme ", deeplinkPrefix);
            if (deeplinkPrefix != null && !deeplinkPrefix.isEmpty() ) {
                if ( intent != null && intent.getData() != null ) {
                    String deeplink = intent.getData().toString();
                    if (deeplink != null && !deeplink.isEmpty() && deeplink.contains(deeplinkPrefix) ) {
                        if(m_bQtNativeModuleInitialized)
                        {
                            Log.e("====== PokerActivity handleDeeplinkStartIntent", deeplink);

                            int index = deeplink.indexOf(deeplinkPrefix);
                            if ( index >= 0 ) {
                                index = index + deeplinkPrefix.length();
                                String sub = deeplink.substring(0, index);
                                deeplink = deeplink.replace(sub, "");
                            } else {
                                deeplink = null;
                            }

                            if ( deeplink != null &&  !deeplink.isEmpty() ) {
                                deeplink = "htcmd:"+deeplink;
                                Log.e("====== PokerActivity handleDeeplinkStartIntent final deeplink", deeplink);
                                ScreenUtils.getInstance().handlePushNotificationClicked("", deeplink);
                            }
                            else
                            {
                                Log.e("====== PokerActivity handleDeeplinkStartIntent deeplink", "empty");
                                ScreenUtils.getInstance().handlePushNotificationClicked("", "");
                            }

                            m_deeplinkStartIntent = null;
                        } else {
                            m_deeplinkStartIntent = intent;
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Returns true whenever the intent carries a "batchPushPayload" bundle, whether or not a link
     * was found or delivered. Callers then skip the generic notification and deep-link handlers.
     * Because dealt is set before the JSON is parsed, a parse error is caught and the method still
     * returns true.
     */
    protected boolean handleBatchCustomPayload(Intent intent)
    {
        boolean dealt = false;
        try
        {
            String deeplinkPrefix = JavaXMLParser.getInstance().GetXMLValueAsString("mobile.deeplink.scheme");
            if (deeplinkPrefix != null  && !deeplinkPrefix.isEmpty() && !deeplinkPrefix.contains("://"))
            {
                deeplinkPrefix = deeplinkPrefix+("://");
            }
            Log.e("====== PokerActivity handleBatchCustomPayload", "enter");
            Bundle batchPayload = intent.getBundleExtra("batchPushPayload");
            if (batchPayload != null)
            {
                dealt = true;
                Log.e("====== PokerActivity handleBatchCustomPayload", "enter payload");
                if(m_bQtNativeModuleInitialized) {
                    // The "com.batch" entry holds a JSON string, and its "l" field is taken as the
                    // deep link. It is stripped of everything up to and including the configured
                    // scheme and then prefixed with "htcmd:", as in handleDeeplinkStartIntent.
                    String batchMessageParameterAsString = batchPayload.getString("com.batch");
                    if ( batchMessageParameterAsString != null && !batchMessageParameterAsString.isEmpty() ) {
                        JSONObject jsonData = new JSONObject(batchMessageParameterAsString);
                        String deeplink = null;
                        if (jsonData.has("l")) {
                            deeplink = jsonData.getString("l");
                        }
                        if ( deeplink != null && !deeplink.isEmpty() && deeplink.contains(deeplinkPrefix) ) {
                            Log.e("====== PokerActivity handleBatchCustomPayload deeplink:", deeplink);
                            int index = deeplink.indexOf(deeplinkPrefix);
                            if ( index >= 0 ) {
                                index = index + deeplinkPrefix.length();
                                String sub = deeplink.substring(0, index);
                                deeplink = deeplink.replace(sub, "");
                            } else {
                                deeplink = null;
                            }

                            // Only a non-empty link is reported. A payload without a usable link
                            // sends no click to ScreenUtils, unlike the other two handlers.
                            if ( deeplink != null &&  !deeplink.isEmpty() ) {
                                    deeplink = "htcmd:"+deeplink;
                                    Log.e("====== PokerActivity handleDeeplinkStartIntent batch final deeplink", deeplink);
                                    ScreenUtils.getInstance().handlePushNotificationClicked("", deeplink);
                            }
                        }
                    }
                    // A payload intent shares m_notificationIntent with plain notifications. On
                    // replay, setQtNativeModuleInitialized sends it through this method first.
                    m_notificationIntent = null;
                } else {
                    m_notificationIntent = intent;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return dealt;
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        PokerLog.i(getClass().getName(), "onNewIntent()");
        super.onNewIntent(newIntent);
        boolean sentToBatch = false;
        // Analytics sees every new intent. Batch.onNewIntent and the payload check run only when
        // batch push is on, and a handled payload skips the generic handlers, in the same order
        // onCreate uses.
        Analytics.onNewIntent(this, newIntent);
        if ( JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on") ) {
            Batch.onNewIntent(this, newIntent);
            sentToBatch = handleBatchCustomPayload(newIntent);
        }

        if (!sentToBatch) {
            handleNotificationIntent(newIntent);
            handleDeeplinkStartIntent(newIntent);
        }
    }

    @Override
    public void onResume(){
        PokerLog.i(getClass().getName(), "onResume()");
        super.onResume();
        // LocationHelper sets this flag when it sends the user to the app settings. On return, the
        // flag is reset so the location request is made only once per visit.
        if ( LocationHelper.m_bAppSettingsOpened ) {
            LocationHelper.m_bAppSettingsOpened = false;
            LocationHelper.requestLocation(0);
        }
        try
        {
            getWindow().getDecorView().setBackgroundColor(Color.BLACK);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        Analytics.onResume(this);

        // ScreenUtils is told about resume only after the Qt application has started. Earlier
        // resumes reach only Analytics and the window setup.
        if(m_bQtApllicationStarted) {
            ScreenUtils.getInstance().onResume();
        }

        hideNavigationButtons();
        enableIdleTimer(false);
    }

    @Override
    public void onPause(){
        PokerLog.i(getClass().getName(), "onPause()");
        super.onPause();
        if(m_bQtApllicationStarted) {
            // enableIdleTimer(true) undoes the keep-screen-on flag set in onResume while the
            // activity is in the background.
            ScreenUtils.getInstance().onPause();
        }
        enableIdleTimer(true);
    }

    @Override
    public void onStop(){
        PokerLog.i(getClass().getName(), "onStop()");
        super.onStop();
    }

    @Override
    public void onStart(){
        PokerLog.i(getClass().getName(), "onStart()");
        super.onStart();
    }

    @Override
    protected void onDestroy() {

        PokerLog.i(getClass().getName(), "onDestroy()");
        // Ends the whole process when the activity is destroyed, so every static and singleton
        // value, including the helpers registered in onCreate, starts fresh on the next launch.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    @Override
    public void onBackPressed(){
        // Back presses are always consumed. Before the Qt application has started they do nothing,
        // and afterwards ScreenUtils decides what back means.
        if (m_bQtApllicationStarted) {
            PokerLog.i(getClass().getName(), "onBackPressed()");
            ScreenUtils.getInstance().onBackButton();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event){
        // Returning true for the back key consumes it here, so the default handling of the key
        // never runs, even before the Qt application has started.
        if(keyCode == KeyEvent.KEYCODE_BACK ){
            if (m_bQtApllicationStarted) {
                PokerLog.i(getClass().getName(), "back onKeyDown()");
                ScreenUtils.getInstance().onBackButton();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        try
        {
            // The change is first offered to QtApplication.invokeDelegate and then passed on
            // through QtActivity's super_onConfigurationChanged. ScreenUtils receives the raw
            // Configuration.ORIENTATION_* value only after the application has started.
            final QtApplication.InvokeResult invokeResult = QtApplication.invokeDelegate(newConfig);
            if (invokeResult.invoked) {
                PokerLog.i(getClass().getName(), "QtApplication.invokeDelegate called");
            }
            PokerLog.i(getClass().getName(), "onConfigurationChanged()");
            super_onConfigurationChanged(newConfig);
            if (m_bQtApllicationStarted) {
                ScreenUtils.getInstance().onOrientation(newConfig.orientation);
            }

            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                PokerLog.i(getClass().getName(), "===== MOBILE ANDROID LANDSCAPE");
            } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
                PokerLog.i(getClass().getName(), "===== MOBILE ANDROID PORTRAIT");
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            PokerLog.i(getClass().getName(), "[Android Exception] onConfigurationChanged()");
        }
    }



    /**
     * Request codes for permissions requested outside this class. They must match the codes used
     * by those requests for the cases below to be reached.
     */
    private static final int PERMISSION_DOWNLOAD = 1;
    private static final int PERMISSION_ACCESS_COARSE_LOCATION = 2;
    private static final int PERMISSION_ACCESS_LOCATION = 3;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
        switch (requestCode){
            // When the download permission is denied or the request is cancelled, the last
            // requesting listener gets an error message instead of a download.
            case PERMISSION_DOWNLOAD:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    DownloadTask.downloadFromUrl();
                } else {
                    DownloadTask.notifyEndDownload("Download error: Permission was not granted", DownloadTask.lastRequstedListenerId);
                }

                break;
                case PERMISSION_ACCESS_LOCATION:
                    // Either array slot being granted is enough, so a coarse-only grant still
                    // starts the location request for the last requesting listener.
                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                        PokerLog.i(getClass().getName(), "LOCATION PERMISSION_GRANTED");
                        LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
                    } else {
                        PokerLog.i(getClass().getName(), "Location permission denied");
                        // While either location permission still asks for a rationale, the
                        // request is retried after 1000 ms. Once neither does, the denial is
                        // permanent and the user is asked to approve location another way.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) ||
                                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            PokerLog.i(getClass().getName(), "Location denied");
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LocationHelper.requestPermission();
                                }
                            }, 1000);
                        } else {
                            PokerLog.i(getClass().getName(), "Location denied forever");
                            LocationHelper.notifyUserToAppoveLocation();
                        }
                    }
                    break;
                case PERMISSION_ACCESS_COARSE_LOCATION:
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION PERMISSION_GRANTED");
                        LocationHelper.requestLocation(LocationHelper.lastRequstedListenerId);
                    } else {
                        PokerLog.i(getClass().getName(), "PERMISSION_ACCESS_COARSE_LOCATION permission denied");
                        // A denied coarse request is retried after 1000 ms while it still asks
                        // for a rationale. A permanent denial asks the user to approve location
                        // another way.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    LocationHelper.requestPermission();
                                }
                            }, 1000);
                        } else {
                            LocationHelper.notifyUserToAppoveLocation();
                        }
                    }

                    break;

            case PERMISSION_ACCESS_POST_NOTIFICATIONS:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (grantResults.length > 0
                            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        Log.i(getClass().getName(), "===== PokerActivity POST_NOTIFICATIONS permission granted");
                        // After the grant, Salesforce push is enabled through SFMCSdk only when
                        // its switch is on. A denial is just logged, and the other push services
                        // are not told.
                        boolean salesforcePushOn = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.salesforce.push.on");
                        if ( salesforcePushOn ) {
                            SFMCSdk.requestSdk(sdk -> {
                                Log.i("SalesforceServices", "===== Salesforce request sdk received");
                                sdk.mp(pmi -> pmi.getPushMessageManager().enablePush());
                            });
                        }
                    } else {
                        Log.i(getClass().getName(), "===== PokerActivity POST_NOTIFICATIONS permission not granted");
                    }
                }
                break;

                // Second step of the capture flow, after the storage request below. Capture is
                // offered only when storage was granted and capture was asked for. Any other
                // answer opens the chooser without the camera.
                case FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE:
                    if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && m_bIsCaptureEnabled) {
                        startFileChooserIntent(true);
                    } else {
                        startFileChooserIntent(false);
                    }
                    break;
                // This code is also the camera permission request made by processShowFileChooser.
                // If capture is wanted and storage write is still missing, storage is requested
                // next under 121. Otherwise the chooser starts, with the camera only if the camera
                // was granted.
                case FILE_CHOOSER_REQUEST_CODE:
                    if ( m_bIsCaptureEnabled  && ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ) {
                        // Request the permission
                        ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},  FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE);
                    } else {
                        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED  && m_bIsCaptureEnabled) {
                            startFileChooserIntent(true);
                        } else {
                            startFileChooserIntent(false);
                        }
                    }
                    break;
        }
    }

    protected void setStatusBarTranslucent(boolean makeTranslucent) {
        try
        {
            if (makeTranslucent) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            } else {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Opens or closes the gate for lifecycle, back-key and orientation forwarding to ScreenUtils,
     * and passes the same state to Analytics.
     */
    public void setQtApplicationStarted(boolean bQtApllicationStarted){
        m_bQtApllicationStarted = bQtApllicationStarted;
        PokerLog.i(getClass().getName(), "QtApllicationStarted: "+m_bQtApllicationStarted);
        Analytics.setQtApplicationStarted(bQtApllicationStarted);
    }

    /**
     * Replays intents stored while the native module was not ready. A stored notification intent
     * goes to the batch handler first when batch push is on. Only when that handler does not take
     * it are the stored notification and deep-link intents run through the generic handlers, which
     * clear the fields once they deliver.
     */
    public void setQtNativeModuleInitialized(boolean bQtNativeModuleInitialized){
        m_bQtNativeModuleInitialized = bQtNativeModuleInitialized;
        PokerLog.i(getClass().getName(), "QtNativeModuleInitialized: "+m_bQtNativeModuleInitialized);
        boolean sendedToBatch = false;
        if ( JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.batch.push.on") ) {

            if ( m_notificationIntent != null ) {
                sendedToBatch = handleBatchCustomPayload( m_notificationIntent );
            }
        }

        if ( !sendedToBatch ) {
            if (m_notificationIntent != null) {
                handleNotificationIntent(m_notificationIntent);
            }
            if (m_deeplinkStartIntent != null) {
                handleDeeplinkStartIntent(m_deeplinkStartIntent);
            }
        }
    }

    /**
     * WebView callback waiting for the chosen files. It is set to null after each result, or after
     * a failure, so the same chooser request is not answered twice.
     */
    private ValueCallback<Uri[]> m_uploadFileCallback = null;
    /**
     * Absolute path of the temporary camera image with a "file:" prefix, the form handed back as a
     * URI. The prefix is removed again before the file is read or deleted.
     */
    private String m_cameraPhotoPath = null;
    private final int FILE_CHOOSER_REQUEST_CODE = 120;
    private final int FILE_CHOOSER_EXTERNAL_STORAGE_REQUEST_CODE = 121;
    /**
     * Remembered across the permission round trips, so the later request results know whether the
     * camera was asked for.
     */
    private boolean m_bIsCaptureEnabled = false;
    /**
     * Request code for the custom-tab activity used for OAuth. Any return with this code is
     * treated below as an unfinished OAuth flow.
     */
    private final int CUSTOM_TAB_INTENT_REQUEST_CODE = 150;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        PokerLog.i(getClass().getName(), "QtApplication::onActivityResult resultCode: "+ resultCode );
        PokerLog.i(getClass().getName(), "QtApplication::onActivityResult requestCode: "+ requestCode );
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // Returning from the custom tab reports an OAuth error 2000 ms later, whatever the
            // resultCode, but only when OAuth intents are enabled and the native module is ready.
            if ( requestCode == CUSTOM_TAB_INTENT_REQUEST_CODE) {
                boolean bOAuth = JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.oauth.intent.enabled");
                if (m_bQtNativeModuleInitialized && bOAuth ) {
                    // method will be run when handler thread will take execution
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            PokerLog.i(getClass().getName(), "QtApplication::onActivityResult oauth send");
                            ScreenUtils.getInstance().handleOAuthErrorReceived("unknown", "The operation wasnt completed");
                        }
                    }, 2000);
                }
            } else if (resultCode == RESULT_OK && requestCode == FILE_CHOOSER_REQUEST_CODE && m_uploadFileCallback != null) {
                processFileChooserActivityResult(data);
            } else if (requestCode == FILE_CHOOSER_REQUEST_CODE && m_uploadFileCallback != null) {
                if (m_cameraPhotoPath != null)
                    new File(m_cameraPhotoPath.replace("file:", "")).delete();
                m_uploadFileCallback.onReceiveValue(null);
                m_uploadFileCallback = null;
                m_cameraPhotoPath = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Entry point for a WebView file-chooser request. The callback and capture flag are stored
     * first, because a camera permission request may come in between and the later steps read both
     * fields.
     */
    public void processShowFileChooser( ValueCallback<Uri[]> callback, boolean isCaptureEnabled ) {
        m_bIsCaptureEnabled = isCaptureEnabled;
        m_uploadFileCallback = callback;
        if ( isCaptureEnabled  && ContextCompat.checkSelfPermission(this,
                Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED ) {
            // Request the permission
            ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.CAMERA},  FILE_CHOOSER_REQUEST_CODE);
        } else {

            startFileChooserIntent(m_bIsCaptureEnabled);
        }
    }

    public void startFileChooserIntent(boolean isCaptureEnabled) {
        try {
            // Determine Uri of camera image to save.
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            String[] acceptTypes = new String[] {"image/*", "application/pdf"};

            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("*/*");
            i.putExtra(Intent.EXTRA_MIME_TYPES, acceptTypes);

            // A temp file is created on every call, even when capture is off. Its path is what
            // processFileChooserActivityResult checks afterwards. It is deleted when the chooser
            // returns with nothing captured into it.
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException e) {
                // Error occurred while creating the File
                e.printStackTrace();
            }

            // Continue only if the File was successfully created
            if (photoFile != null) {
                m_cameraPhotoPath = "file:" + photoFile.getAbsolutePath();
                // The content URI uses the package name as the FileProvider authority, so the
                // manifest must declare a provider with that authority, or getUriForFile throws
                // and the callback receives null.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName(), photoFile));
            }

            if (isCaptureEnabled) {
                //add camera handling
                if (JavaXMLParser.getInstance().GetXMLValueAsBool("mobile.android.file.chooser.enable.options")) {
                    Intent[] intentArray = {takePictureIntent};


                    Intent chooserIntent2 = new Intent(Intent.ACTION_CHOOSER);
                    chooserIntent2.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentArray);
                    chooserIntent2.putExtra(Intent.EXTRA_INTENT, i);
                    startActivityForResult(chooserIntent2, FILE_CHOOSER_REQUEST_CODE);
                } else {
                    startActivityForResult(takePictureIntent, FILE_CHOOSER_REQUEST_CODE);
                }
            } else {
                startActivityForResult(i, FILE_CHOOSER_REQUEST_CODE);
            }
        } catch (Exception e) {
            // Any failure while launching still answers the WebView with null, so the page is not
            // left waiting for a result.
            e.printStackTrace();
            if (m_uploadFileCallback != null) {
                m_uploadFileCallback.onReceiveValue(null);
                m_uploadFileCallback = null;
            }
        }
    }

    /**
     * Picks one source in order of priority. First comes a non-empty camera image, then a single
     * picked URI from the data string, then every item of the ClipData, so three selected files
     * give three URIs. An empty camera file is deleted, since the camera wrote nothing into it.
     */
    private void processFileChooserActivityResult(Intent data) {
        Uri[] results = null;
        if (data != null || m_cameraPhotoPath != null) {
            long  imageFileSize = 0;
            try {
                if ( m_cameraPhotoPath != null ) {
                    String photoName = m_cameraPhotoPath.replace("file:", "");
                    File imageFile = new File(photoName);
                    imageFileSize = imageFile.length();
                    if (imageFileSize == 0)
                        imageFile.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            ClipData clipData = null;
            int resultLength = 0;
            if ( data != null) {
                try {
                    clipData = data.getClipData();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if ( clipData == null && data != null && data.getDataString() != null ) {
                    resultLength = data.getDataString().length();
                } else if ( clipData != null ) {
                    resultLength = clipData.getItemCount();
                }
            }

            // The array size matters only for the ClipData branch. The camera and single-URI
            // branches replace the array with a one-element array. When nothing was selected, an
            // empty array is passed on.
            results = new Uri[resultLength];

            if ( imageFileSize > 0 && m_cameraPhotoPath != null ) {
                PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult camera: "+ m_cameraPhotoPath );

                // If there is not data, then we may have taken a photo
                results = new Uri[]{Uri.parse(m_cameraPhotoPath)};

            } else if ( data != null && data.getClipData() == null && data.getDataString() != null) {
                PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult data string: "+ data.getDataString() );
                results = new Uri[]{Uri.parse(data.getDataString())};
            } else if ( clipData != null ) { // checking if multiple files selected or not
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    results[i] = clipData.getItemAt(i).getUri();
                }
            }
            PokerLog.i(getClass().getName(), "QtApplication::FileChooserActivityResult");
            m_uploadFileCallback.onReceiveValue(results);
            m_uploadFileCallback = null;
            m_cameraPhotoPath = null;
        }
    }

    /**
     * The file name is "JPEG_" followed by a yyyyMMdd_HHmmss timestamp and "_". createTempFile
     * adds a unique suffix and ".jpg" and creates the file in the public Pictures directory,
     * throwing IOException when it cannot.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        //This is the directory in which the file will be created.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }
}
