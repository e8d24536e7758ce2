/*
 * Tests ScreenUtils' static helpers against a launched PokerActivity. It covers openUrl's choice
 * of intent by URI scheme, the Qt fallback when openReviewController can't proceed, and screen
 * metrics and requested orientation for a phone and a tablet configuration. It also covers the
 * orientation reported for each display rotation, cookie storage, and when AppsFlyer data becomes
 * readable. Display values come from the Robolectric qualifiers given per test or set in
 * orientationAt, and clearing the main activity with setMainActivity(null) makes openUrl fail.
 */
package com.bralevo.platform;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Display;
import android.view.Surface;
import android.webkit.CookieManager;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScreenUtilsTest extends AppTest {

    @Test
    public void openUrlSendsMailDialsOrViewsAndFailsWithoutAnActivity() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        ShadowActivity shadow = shadowOf(activity);

        // The mailto query is split into ACTION_SEND extras: the address becomes an EXTRA_EMAIL
        // array, subject goes to EXTRA_SUBJECT and body to EXTRA_TEXT.
        assertTrue(ScreenUtils.openUrl("mailto:a@b.cz?subject=Hi&body=Yo"));
        // getNextStartedActivity takes started intents in order, so each check reads the one the
        // preceding openUrl started.
        Intent mail = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"a@b.cz"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Hi", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Yo", mail.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(ScreenUtils.openUrl("tel:123"));
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        assertTrue(ScreenUtils.openUrl("https://poker.example/rules"));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://poker.example/rules", view.getDataString());

        ScreenUtils.setMainActivity(null);
        // With no main activity set, openUrl returns false instead of starting anything.
        assertFalse(ScreenUtils.openUrl("tel:123"));
    }

    @Test
    public void reviewWithoutThePlayStoreFallsBackToQt() {
        launch(new Intent(Intent.ACTION_MAIN));
        ScreenUtils.openReviewController();
        // The failure arrives through posted work, so the looper is idled 100 ms before the
        // fallback call is expected.
        idle(100);
        assertEquals(Arrays.asList("cppOnHandleAppReviewFailedOpenGooglePlay()"), qt("cppOnHandleAppReviewFailedOpenGooglePlay"));
    }

    @Test
    @Config(qualifiers = "w360dp-h780dp-xxhdpi")
    public void phoneMetricsInDp() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // xxhdpi is 480 dpi, density 480 / 160 = 3.0; height and width come back in dp, 780 and
        // 360, not in pixels (2340 by 1080).
        assertEquals(780, ScreenUtils.getScreenHeight());
        assertEquals(360, ScreenUtils.getScreenWidth());
        assertEquals(3.0f, ScreenUtils.getDensity(), 0f);
        // DPWidth is the shorter side: 360 here, and 800 for the 1280 by 800 tablet below.
        assertEquals(360f, ScreenUtils.getDPWidth(), 0f);
        // Not a tablet, so the activity is locked to portrait.
        assertEquals(0, ScreenUtils.isTablet());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    @Config(qualifiers = "w1280dp-h800dp-mdpi")
    public void tabletFromSevenInchesOnFollowsTheSensorInLandscape() {
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // At mdpi, 160 dpi, 1280 by 800 dp is 8 by 5 inches, about 9.4 inches across, over the
        // seven of the test name; as a tablet it asks for sensor landscape.
        assertEquals(1, ScreenUtils.isTablet());
        assertEquals(800f, ScreenUtils.getDPWidth(), 0f);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    private static int orientationAt(int rotation, boolean portraitShape) {
        // The qualifiers give the current shape and setRotation the rotation, and together they
        // fix the natural orientation: a tall shape at ROTATION_90 means a landscape-natural
        // display turned to portrait.
        RuntimeEnvironment.setQualifiers(portraitShape ? "w360dp-h640dp" : "w640dp-h360dp");
        Display display = ((android.view.WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.WINDOW_SERVICE)).getDefaultDisplay();
        shadowOf(display).setRotation(rotation);
        return ScreenUtils.getScreenOrientation();
    }

    @Test
    public void screenOrientationFollowsTheRotationFromTheNaturalOrientation() {
        launch(new Intent(Intent.ACTION_MAIN));
        // Portrait-natural: upright is taller than wide, turned a quarter it is wider.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationAt(Surface.ROTATION_0, true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationAt(Surface.ROTATION_90, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, orientationAt(Surface.ROTATION_180, true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, orientationAt(Surface.ROTATION_270, false));
        // Landscape-natural: the other way round.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, orientationAt(Surface.ROTATION_0, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, orientationAt(Surface.ROTATION_90, true));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, orientationAt(Surface.ROTATION_180, false));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT, orientationAt(Surface.ROTATION_270, true));
    }

    @Test
    public void setCookiesStoresTheCookieForTheUrl() {
        launch(new Intent(Intent.ACTION_MAIN));
        ScreenUtils.setCookies("https://poker.example", "session=abc");
        // The cookie may be stored through posted work, so the looper runs before reading;
        // contains allows other cookies in the returned string.
        idle(0);
        assertTrue(CookieManager.getInstance().getCookie("https://poker.example").contains("session=abc"));
    }

    @Test
    public void appsFlyerConversionDataReachesQtOnceTheQtApplicationStarted() throws Exception {
        // Cleared first because the field is static and could still hold data from an earlier
        // test.
        ReflectionHelpers.setStaticField(ScreenUtils.class, "m_appsFlyerJSONData", null);
        PokerActivity activity = launch(new Intent(Intent.ACTION_MAIN));
        // Before the Qt application has started, the data reads as an empty string.
        assertEquals("", ScreenUtils.getAppsFlyerJSONData());

        // Once started, the getter returns JSON that includes af_status.
        activity.setQtApplicationStarted(true);
        org.json.JSONObject data = new org.json.JSONObject(ScreenUtils.getAppsFlyerJSONData());
        assertTrue(data.has("af_status"));
    }
}
