/*
 * Drives PokerActivity through Robolectric and checks its behavior through the calls recorded on
 * the Qt side, log lines, window flags and permission requests. It covers how the activity starts,
 * routes notification taps, deep links and OAuth returns, and forwards lifecycle and key events
 * only once Qt runs. It also covers permission answers and the file chooser. Each test launches
 * its own activity. Timed behavior is checked by advancing the main looper to one millisecond
 * short of the expected delay, then onto it.
 */
package com.bralevo;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ValueCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PokerActivityTest extends AppTest {

    private static final int GRANTED = PackageManager.PERMISSION_GRANTED;
    private static final int DENIED = PackageManager.PERMISSION_DENIED;

    /**
     * Builds an intent as a tapped notification delivers it, with the id in sNotificationID and
     * the link in sDeepLink.
     */
    private static Intent tap(String id, String deeplink) {
        return new Intent().putExtra("sNotificationID", id).putExtra("sDeepLink", deeplink);
    }

    /**
     * The window's current layout flags, for bit tests such as FLAG_KEEP_SCREEN_ON or FLAG_SECURE.
     */
    private static int flags(Activity activity) {
        return activity.getWindow().getAttributes().flags;
    }

    /**
     * Launch alone must set up every service with its value from the settings, seen under each
     * service's log tag. It must also record device model and density as crash keys, lock
     * portrait, make the status bar translucent and ask for notification permission first.
     */
    @Test
    public void launchReadsSettingsSetsServicesUpAndShowsSplashUntilQtHidesIt() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        ShadowWindowManagerImpl windowManager = Shadow.extract(activity.getSystemService(Activity.WINDOW_SERVICE));

        // Each check looks for the settings value that reached the service, so a changed settings
        // key or an unread settings file fails here.
        assertTrue(logged("Emarsys", "setup POKER-CZ01"));
        assertTrue(logged("Batch", "setConfig POKERCZBATCHKEY"));
        assertTrue(logged("SFMCSdk", "configure poker-cz-app"));
        assertTrue(logged("Adjust", "onCreate pokercz0app1 sandbox"));
        assertTrue(logged("FirebaseCrashlytics", "custom key Build.MODEL=robolectric"));
        assertTrue(logged("FirebaseCrashlytics", "custom key displayMetrics.densityDpi=160"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0);
        // POST_NOTIFICATIONS is the first permission asked at launch; later tests answer it with
        // request code 130.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The splash is a separate view added to the window manager, so its removal is checked
        // there rather than in the content view.
        View splash = ReflectionHelpers.getField(activity, "mSplashScreen");
        assertTrue(windowManager.getViews().contains(splash));

        // Hiding waits 1000 ms: at 999 ms the view is still attached and at 1000 ms it is gone.
        com.bralevo.platform.ScreenUtils.hideSplashScreen();
        idle(999);
        assertTrue(windowManager.getViews().contains(splash));
        idle(1);
        assertFalse(windowManager.getViews().contains(splash));
    }

    @Test
    public void notificationTapIsKeptUntilTheNativeModuleIsUpThenSent() {
        PokerActivity activity = launch(tap("42", "x.deeplink://lobby"));
        assertTrue(qt("cppOnHandlePushNotificationClicked").isEmpty());

        // The held tap is sent within this call, without idling the looper.
        activity.setQtNativeModuleInitialized(true);
        assertEquals(Arrays.asList("cppOnHandlePushNotificationClicked(42, htcmd:lobby)"), qt("cppOnHandlePushNotificationClicked"));
    }

    /**
     * With Qt up, a new intent with an empty id sends nothing. A link without :// still sends its
     * id with an empty link, as 7 and lobby show.
     */
    @Test
    public void notificationTapWithoutIdIsIgnoredAndAMalformedLinkSendsAnEmptyOne() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.setQtNativeModuleInitialized(true);

        controller.newIntent(tap("", "x.deeplink://lobby"));
        assertTrue(qt("cppOnHandlePushNotificationClicked").isEmpty());

        controller.newIntent(tap("7", "lobby"));
        assertEquals(Arrays.asList("cppOnHandlePushNotificationClicked(7, )"), qt("cppOnHandlePushNotificationClicked"));
    }

    /**
     * A VIEW start intent counts only when its scheme is the deep link scheme from the settings,
     * and it is sent with an empty id. A later VIEW with another scheme adds no call.
     */
    @Test
    public void deepLinkStartIntentWithTheSettingsSchemeIsKeptThenSent() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("pokercz.deeplink://cashier/deposit")));
        assertTrue(qt("cppOnHandlePushNotificationClicked").isEmpty());

        activity.setQtNativeModuleInitialized(true);
        // The path cashier/deposit is kept whole after htcmd:, so only the scheme part is
        // replaced.
        assertEquals(Arrays.asList("cppOnHandlePushNotificationClicked(, htcmd:cashier/deposit)"), qt("cppOnHandlePushNotificationClicked"));

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("other://cashier")));
        assertEquals(1, qt("cppOnHandlePushNotificationClicked").size());
    }

    /**
     * When the extras carry batchPushPayload, the link in the l field of its com.batch JSON is
     * sent with an empty id. The sNotificationID and sDeepLink extras on the same intent are then
     * not sent, though Batch still receives the intent.
     */
    @Test
    public void batchPayloadSendsItsLinkAndSkipsTheGenericHandlers() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.setQtNativeModuleInitialized(true);
        Bundle payload = new Bundle();
        payload.putString("com.batch", "{\"l\":\"pokercz.deeplink://tables\"}");

        controller.newIntent(tap("9", "x.deeplink://lobby").putExtra("batchPushPayload", payload));

        assertEquals(Arrays.asList("cppOnHandlePushNotificationClicked(, htcmd:tables)"), qt("cppOnHandlePushNotificationClicked"));
        assertTrue(logged("Batch", "onNewIntent"));
    }

    /**
     * A VIEW intent to the oauth host is sent as the full URI after 1000 ms. A cancelled custom
     * tab result, request code 150, sends an error after 2000 ms.
     */
    @Test
    public void oauthRedirectIsSentASecondLaterAndACustomTabReturnTwoSecondsLater() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.setQtNativeModuleInitialized(true);

        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("pokercz.deeplink://oauth?code=abc")));
        idle(999);
        assertTrue(qt("cppOnHandleOAuthResponse").isEmpty());
        idle(1);
        assertEquals(Arrays.asList("cppOnHandleOAuthResponse(pokercz.deeplink://oauth?code=abc)"), qt("cppOnHandleOAuthResponse"));

        // Request code 150 with RESULT_CANCELED and no data stands for the user closing the custom
        // tab.
        activity.onActivityResult(150, Activity.RESULT_CANCELED, null);
        idle(1999);
        assertTrue(qt("cppOnHandleOAuthErrorReceived").isEmpty());
        idle(1);
        // Exactly one error call is expected, with unknown as the code and this fixed message.
        assertEquals(Arrays.asList("cppOnHandleOAuthErrorReceived(unknown, The operation wasnt completed)"), qt("cppOnHandleOAuthErrorReceived"));
    }

    /**
     * Before setQtApplicationStarted(true), pause, resume and back stay on the Android side.
     * Afterwards each is forwarded once, and orientation changes are forwarded too.
     */
    @Test
    public void lifecycleReachesQtOnlyAfterItStartedAndKeepsTheScreenOnWhileResumed() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        controller.pause().resume();
        assertTrue(qt("onNativeOnResume").isEmpty());
        assertTrue(qt("onNativeOnPause").isEmpty());
        // onKeyDown returns true though nothing is forwarded, so back is consumed and does not
        // fall through to the default handling.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(qt("onNativeBackButton").isEmpty());

        activity.setQtApplicationStarted(true);
        controller.pause();
        // Pausing clears FLAG_KEEP_SCREEN_ON and resuming sets it again, and each step is
        // forwarded once to Qt.
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        controller.resume();
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(1, qt("onNativeOnPause").size());
        assertEquals(1, qt("onNativeOnResume").size());

        // The key event and onBackPressed are each forwarded, so one back press delivered both
        // ways gives two calls.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.onBackPressed();
        assertEquals(2, qt("onNativeBackButton").size());

        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        // The argument is Configuration.ORIENTATION_LANDSCAPE, whose value is 2.
        assertEquals(Arrays.asList("onOrientationChanged(2)"), qt("onOrientationChanged"));
    }

    /**
     * Losing focus sets FLAG_SECURE, which keeps the window content out of screenshots and the
     * recent-apps preview. Regaining focus clears it and reapplies the immersive sticky system UI
     * flags.
     */
    @Test
    public void focusLossHidesTheContentAndFocusGainRestoresImmersiveMode() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.onWindowFocusChanged(false);
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_SECURE) != 0);

        // Zeroed first so the check proves that regaining focus sets the immersive flag, rather
        // than launch having left it set.
        activity.getWindow().getDecorView().setSystemUiVisibility(0);
        activity.onWindowFocusChanged(true);
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_SECURE);
        assertTrue((activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
    }

    /**
     * changeOrientation applies its orientation only after the given delay, 500 ms here.
     * enableIdleTimer(true) clears keep-screen-on and false sets it, so enabling the idle timer
     * lets the screen sleep.
     */
    @Test
    public void changeOrientationWaitsForItsDelayAndIdleTimerLetsTheScreenSleep() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        activity.changeOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, 500);
        idle(499);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        idle(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());

        activity.enableIdleTimer(true);
        assertEquals(0, flags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        activity.enableIdleTimer(false);
        assertTrue((flags(activity) & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
    }

    /**
     * Answers are dispatched by request code: 1 goes to the download, 2 and 3 to location, and 130
     * to notification push.
     */
    @Test
    public void permissionAnswersAreRoutedToTheirHelpers() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

        // A denial reports to the listener id stored by the last download request, set directly
        // here to 3.
        com.bralevo.platform.DownloadTask.lastRequstedListenerId = 3;
        answer(activity, 1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, DENIED);
        assertEquals(Arrays.asList("notifyEndDownload(Download error: Permission was not granted, 3)"), qt("notifyEndDownload"));

        // Location is granted but location services are off. Each of the two answers, code 3 with
        // a mixed result and then code 2, leads to one notifyRequestLocation call.
        shadowOf(activity.getApplication()).grantPermissions(location);
        shadowOf((android.location.LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE)).setLocationEnabled(false);
        answer(activity, 3, location, DENIED, GRANTED);
        answer(activity, 2, location, GRANTED);
        assertEquals(2, qt("notifyRequestLocation").size());

        answer(activity, 130, new String[]{Manifest.permission.POST_NOTIFICATIONS}, GRANTED);
        // Granting notifications enables push in the Salesforce SDK, seen under its log tag.
        assertTrue(logged("SFMCSdk", "enablePush"));
    }

    /**
     * While the rationale is due, a denied code 3 answer asks again with code 3 within 1000 ms.
     * Once the rationale is not due, denials under code 3 and code 2 each tell Qt through
     * notifyUserToAppoveLocation and ask nothing more.
     */
    @Test
    public void deniedLocationIsAskedAgainWhileTheRationaleIsDueThenTheUserIsTold() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        ShadowActivity shadow = shadowOf(activity);

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        answer(activity, 3, location, DENIED, DENIED);
        idle(1000);
        ShadowActivity.PermissionsRequest again = shadow.getLastRequestedPermission();
        assertEquals(3, again.requestCode);
        assertTrue(qt("notifyUserToAppoveLocation").isEmpty());

        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, false);
        answer(activity, 3, location, DENIED, DENIED);
        answer(activity, 2, location, DENIED);
        idle(1000);
        // The last request is still the repeated one, so neither later denial made a new request.
        assertEquals(again, shadow.getLastRequestedPermission());
        assertEquals(2, qt("notifyUserToAppoveLocation").size());
    }

    /**
     * Capture what the file chooser callback receives. m_bAnswered tells a null answer apart from
     * no answer at all.
     */
    private final AtomicReference<Uri[]> m_chosen = new AtomicReference<>();
    private boolean m_bAnswered = false;
    private final ValueCallback<Uri[]> m_callback = value -> {
        m_bAnswered = true;
        m_chosen.set(value);
    };

    /**
     * Without capture the picker is a GET_CONTENT intent with request code 120. A single data URI,
     * a ClipData of several and a cancel are each handed to the callback.
     */
    @Test
    public void fileChooserHandsOnAPickedFileOrSeveral() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        answer(activity, 130, new String[]{Manifest.permission.POST_NOTIFICATIONS}, DENIED);
        activity.processShowFileChooser(m_callback, false);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());
        assertEquals(120, picker.requestCode);

        activity.onActivityResult(120, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/1")));
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/1")}, m_chosen.get());

        activity.processShowFileChooser(m_callback, false);
        // A ClipData with two items stands for a multi-select result; both URIs arrive in item
        // order.
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/2"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/3")));
        Intent several = new Intent();
        several.setClipData(clip);
        activity.onActivityResult(120, Activity.RESULT_OK, several);
        assertArrayEquals(new Uri[]{Uri.parse("content://docs/2"), Uri.parse("content://docs/3")}, m_chosen.get());

        activity.processShowFileChooser(m_callback, false);
        // Reset just before the cancel, so the check proves the cancel itself answered the
        // callback, with null.
        m_bAnswered = false;
        activity.onActivityResult(120, Activity.RESULT_CANCELED, null);
        assertTrue(m_bAnswered);
        assertNull(m_chosen.get());
    }

    /**
     * Capture first asks for CAMERA under code 120, then for storage under 121. Only then does it
     * open a chooser whose initial intent is the camera writing to a content URI under the
     * package's authority. The photo is handed on as a file URI.
     */
    @Test
    public void fileChooserWithCaptureAsksCameraAndStorageThenHandsOnThePhoto() throws Exception {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);
        // Answering the launch-time request clears Activity's pending flag, so the CAMERA request
        // that follows can be made.
        answer(activity, 130, new String[]{Manifest.permission.POST_NOTIFICATIONS}, DENIED);
        activity.processShowFileChooser(m_callback, true);
        assertEquals(120, shadow.getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.CAMERA, shadow.getLastRequestedPermission().requestedPermissions[0]);

        // Each grant is recorded on the shadow before the answer, so the activity's own permission
        // checks see it as held.
        shadow.grantPermissions(Manifest.permission.CAMERA);
        answer(activity, 120, new String[]{Manifest.permission.CAMERA}, GRANTED);
        assertEquals(121, shadow.getLastRequestedPermission().requestCode);
        shadow.grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        answer(activity, 121, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, GRANTED);

        ShadowActivity.IntentForResult chooser = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        // The camera intent travels in EXTRA_INITIAL_INTENTS next to the chooser's main picker.
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        assertEquals("eu.tormetor.poker.cz", output.getAuthority());

        // The file behind the URI is found in the public Pictures folder by its last path segment,
        // where the camera would write it. AppTest's setup places that folder under external
        // storage.
        File photo = new File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), output.getLastPathSegment());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // RESULT_OK without data means the camera path: the stored photo is handed on as a file:
        // URI of its absolute path.
        activity.onActivityResult(120, Activity.RESULT_OK, null);
        assertNotNull(m_chosen.get());
        assertEquals("file:" + photo.getAbsolutePath(), m_chosen.get()[0].toString());
        // The file still holds its three bytes after the result, so handing it on neither deletes
        // nor truncates it.
        assertFalse(photo.length() == 0);
    }
}
