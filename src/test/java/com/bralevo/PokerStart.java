/*
 * Runs the whole app once as a single Robolectric test. It builds the start intent from system
 * properties, launches PokerActivity and answers every permission request with allow. It then
 * makes the Qt side's calls in the order the activity expects, application started before native
 * module. Finally it runs the main looper through 3 s of virtual time so delayed tasks fire.
 */
package com.bralevo;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;

import com.bralevo.platform.DownloadTask;
import com.bralevo.platform.ScreenUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: Robolectric is the phone. It launches PokerActivity as the launcher does (-Ddata=URI
 * and -Dextra.NAME=VALUE go into the start intent), then plays the Qt side: application started,
 * native module initialized, splash hidden. -Ddownload=URL asks for a download and -Dexit=true
 * exits at the end. Permission requests are answered as a user who allows them. Prints the app's
 * log lines and every call the Qt side receives.
 */
@RunWith(RobolectricTestRunner.class)
public class PokerStart {
    @Test
    public void start() {
        // Routes the log lines Robolectric captures to standard output, so they print as the app
        // writes them.
        ShadowLog.stream = System.out;
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (System.getProperty("data") != null) {
            // A data URI replaces the launcher intent with a VIEW intent, which drops the launcher
            // category.
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("data")));
        }
        for (String name : System.getProperties().stringPropertyNames()) {
            if (name.startsWith("extra.")) {
                // substring(6) drops the extra. prefix: -Dextra.sNotificationID=42 puts extra
                // sNotificationID with value 42.
                intent.putExtra(name.substring(6), System.getProperty(name));
            }
        }
        PokerActivity activity = Robolectric.buildActivity(PokerActivity.class, intent).setup().get();
        // Grants what launch asked for, such as notification permission, before the Qt calls.
        allowPermissions(activity);

        activity.setQtApplicationStarted(true);
        activity.setQtNativeModuleInitialized(true);
        ScreenUtils.hideSplashScreen();
        if (System.getProperty("download") != null) {
            DownloadTask.requestDownload(System.getProperty("download"), 1);
            // A second pass answers the storage request that requestDownload makes when the
            // permission is not yet held.
            allowPermissions(activity);
        }
        // Virtual time, not real waiting: 3 s covers the 1000 ms splash delay and the other posted
        // tasks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        if (Boolean.getBoolean("exit")) {
            ScreenUtils.exit();
        }
    }

    /**
     * ShadowActivity keeps returning the latest request, so remembering the one answered last lets
     * the loop stop once no new request appears.
     */
    private ShadowActivity.PermissionsRequest m_answered = null;

    private void allowPermissions(PokerActivity activity) {
        ShadowActivity shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request;
        // An answer can trigger a follow-up request, as camera then storage does, so the loop
        // repeats until the latest request is one already answered.
        while ((request = shadow.getLastRequestedPermission()) != null && request != m_answered) {
            m_answered = request;
            // Granted on the shadow as well, so later checkSelfPermission calls see the permission
            // as held.
            shadow.grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            Arrays.fill(results, PackageManager.PERMISSION_GRANTED);
            System.out.println("User allows " + Arrays.toString(request.requestedPermissions));
            AppTest.answer(activity, request.requestCode, request.requestedPermissions, results);
        }
    }
}
