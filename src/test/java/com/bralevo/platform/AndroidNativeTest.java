/*
 * Tests AndroidNative's device-id, marketing, advertising, sharing and settings calls against a
 * launched PokerActivity. The PlayServicesApp shadow and its install helper supply the packages
 * and a bound advertising id service. MediaStore gives shared images somewhere to be written. A
 * local HttpServer on a free port serves a generated PNG for the share test. Asynchronous results
 * are observed by polling: awaitChooser for started activities, awaitQt for QtSide records, and
 * sleeps where work runs on a background thread. Marketing and event calls are checked through log
 * lines under each SDK's tag.
 */
package com.bralevo.platform;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Vibrator;
import android.provider.Settings;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = AndroidNativeTest.PlayServicesApp.class,
        instrumentedPackages = {"com.bralevo", "com.google.android.gms.common"})
public class AndroidNativeTest extends AppTest {

    /**
     * The Google Play services app, absent from Robolectric: when present it is available and
     * its advertising id service answers with its id.
     */
    @Implements(className = "com.google.android.gms.common.GoogleApiAvailabilityLight")
    public static class PlayServicesApp {
        /**
         * A fixed value returned by the bound service below and compared verbatim in the
         * advertising test.
         */
        static final String AD_ID = "38400000-8cf0-11bd-b23e-10b96e40000d";

        @Implementation
        protected int isGooglePlayServicesAvailable(Context context, int minVersion) {
            // Reports the same code whatever minimum version is asked for.
            return 0;
        }

        static void install(Context context) {
            // Installs both package names so package-manager checks for them succeed. Until
            // install is called they are absent, and the advertising request yields nothing.
            for (String name : new String[]{"com.android.vending", "com.google.android.gms"}) {
                PackageInfo info = new PackageInfo();
                info.packageName = name;
                shadowOf(context.getPackageManager()).installPackage(info);
            }
            // Binding to this action in that package is routed to the Binder below, so no real
            // service is started.
            Intent start = new Intent("com.google.android.gms.ads.identifier.service.START").setPackage("com.google.android.gms");
            shadowOf((android.app.Application) context.getApplicationContext()).setComponentNameAndServiceForBindServiceForIntent(
                    start, new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                        @Override
                        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                            reply.writeNoException();
                            if (code == 1) {
                                reply.writeString(AD_ID);
                            } else {
                                reply.writeInt(code == 6 ? 1 : 0);
                            }
                            // Returning true marks every code as handled, so no call falls through
                            // to Binder's default handling.
                            return true;
                        }
                    });
        }
    }

    /** The device's MediaStore: each inserted image gets a file of its own. */
    public static class MediaStore extends ContentProvider {
        final Map<Uri, File> m_files = new HashMap<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Uris are numbered by insertion count. The file name is built before put, so the
            // first insert returns uri/1 backed by cache file image0, and the second returns uri/2
            // backed by image1.
            Uri image = Uri.withAppendedPath(uri, String.valueOf(m_files.size() + 1));
            m_files.put(image, new File(getContext().getCacheDir(), "image" + m_files.size()));
            return image;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // A write mode such as w creates the file when it is opened, so the first write from
            // the share path makes it.
            return ParcelFileDescriptor.open(m_files.get(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * The remaining provider operations only return null or 0.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private PokerActivity m_activity;
    private HttpServer m_server;
    private String m_base;

    @Before
    public void launchAndServeImages() throws Exception {
        m_activity = launch(new Intent(Intent.ACTION_MAIN));
        // Port 0 picks a free port, which is read back into m_base after start.
        m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap compressed to PNG gives the share a real image body to save.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        serve("/table.png", png.toByteArray());
        m_server.start();
        m_base = "http://127.0.0.1:" + m_server.getAddress().getPort();
    }

    private void serve(String path, byte[] body) {
        m_server.createContext(path, exchange -> {
            // The response length is sent before the body, and the exchange is closed so the
            // client sees the end of the stream.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
    }

    @After
    public void stop() {
        // stop(0) closes the server at once without waiting for open exchanges.
        m_server.stop(0);
    }

    // Polls up to 40 times at 50 ms, about two seconds, because the share runs on a download
    // thread. Started activities other than the chooser are consumed and dropped.
    private Intent awaitChooser() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Intent started = shadowOf(m_activity).getNextStartedActivity();
            if (started != null && Intent.ACTION_CHOOSER.equals(started.getAction())) {
                return started;
            }
            Thread.sleep(50);
        }
        // Returns null on timeout, so the caller then fails on the chooser's extras.
        return null;
    }

    @Test
    public void vibratesHalfASecondOnlyWithAVibrator() {
        Vibrator vibrator = (Vibrator) m_activity.getSystemService(Context.VIBRATOR_SERVICE);
        shadowOf(vibrator).setHasVibrator(false);
        // Without a vibrator nothing vibrates; with one, the vibration lasts 500 ms.
        new AndroidNative(m_activity).StartVibration();
        assertFalse(shadowOf(vibrator).isVibrating());

        shadowOf(vibrator).setHasVibrator(true);
        new AndroidNative(m_activity).StartVibration();
        assertEquals(500, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void deviceIdsFollowTheirSources() throws Exception {
        AndroidNative androidNative = new AndroidNative(m_activity);
        // Serial sources are tried in order: gsm.sn1, once set, wins over ro.serialno. With both
        // properties and Build.SERIAL empty, the result is null.
        ShadowSystemProperties.override("ro.serialno", "RO-SERIAL");
        assertEquals("RO-SERIAL", androidNative.getSerialNumber());
        ShadowSystemProperties.override("gsm.sn1", "GSM-SERIAL");
        assertEquals("GSM-SERIAL", androidNative.getSerialNumber());
        ShadowSystemProperties.override("gsm.sn1", "");
        ShadowSystemProperties.override("ro.serialno", "");
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        assertNull(androidNative.getSerialNumber());

        // Each call yields a fresh UUID, so two calls differ.
        assertNotEquals(androidNative.getUUIDNumber(), androidNative.getUUIDNumber());
        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, null);
        // A missing ANDROID_ID comes back as an empty string, not null.
        assertEquals("", androidNative.getAndroidID());
        Settings.Secure.putString(m_activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", androidNative.getAndroidID());
        assertEquals(com.adjust.sdk.Adjust.getAdid(), androidNative.getAdjustID());
    }

    @Test
    public void advertisingIdsComeFromPlayServicesWhenTheDeviceHasThem() throws Exception {
        AndroidNative without = new AndroidNative(m_activity);
        // Without Play services nothing reaches Qt and the cached id stays empty. The sleep gives
        // the background request time to finish before the checks.
        without.RequestAdvertisingInfo();
        Thread.sleep(500);
        assertTrue(awaitQt("cppOnProcessAdvertisingId", 1).isEmpty());
        assertEquals("", without.getGoogleAdID());

        PlayServicesApp.install(m_activity);
        AndroidNative with = new AndroidNative(m_activity);
        with.RequestAdvertisingInfo();
        assertEquals(Collections.singletonList("cppOnProcessAdvertisingId(" + PlayServicesApp.AD_ID + ")"), awaitQt("cppOnProcessAdvertisingId", 1));
        // The cached id may be set only after the Qt record appears, so it is polled for up to
        // five seconds.
        for (int i = 0; i < 100 && with.getGoogleAdID().isEmpty(); i++) {
            Thread.sleep(50);
        }
        assertEquals(PlayServicesApp.AD_ID, with.getGoogleAdID());
    }

    @Test
    public void firebaseTokenReachesQt() throws Exception {
        new AndroidNative(m_activity).RequestFirebaseToken();
        // getResult is read at once, so the token task must already be complete here.
        String token = com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken().getResult();
        assertEquals(Collections.singletonList("cppOnProcessFirebaseToken(" + token + ")"), awaitQt("cppOnProcessFirebaseToken", 1));
    }

    @Test
    public void marketingCallsReachTheirSdks() {
        AndroidNative androidNative = new AndroidNative(m_activity);
        androidNative.SetEmarsysContactFieldValue("player@poker.cz");
        androidNative.SetBatchUserID("player-1");
        androidNative.TrackBatchAttribute("level", "gold");
        // An empty user id reaches Batch as null while the earlier attribute is kept, as the
        // identifier null line shows.
        androidNative.SetBatchUserID("");
        androidNative.SetBatchEnabled(false);
        androidNative.SetBatchEnabled(true);
        androidNative.TrackBatchEvent("deposit", "first");
        androidNative.SetSalesforceContactKey("contact-7");
        androidNative.SetAdjustEnabled(false, false);
        androidNative.SetAdjustEnabled(true, true);

        assertTrue(logged("Emarsys", "setContact player@poker.cz"));
        assertTrue(logged("Batch", "identifier player-1 attributes {level=gold}"));
        assertTrue(logged("Batch", "identifier null attributes {level=gold}"));
        assertTrue(logged("Batch", "optOut"));
        assertTrue(logged("Batch", "optIn"));
        assertTrue(logged("Batch", "trackEvent deposit first"));
        assertTrue(logged("SFMCSdk", "setProfileId contact-7"));
        assertTrue(logged("Adjust", "trackMeasurementConsent false"));
        assertTrue(logged("Adjust", "setEnabled true"));
    }

    @Test
    public void eventsReachAdjustAndAppsFlyer() {
        AndroidNative androidNative = new AndroidNative(m_activity);
        androidNative.TrackAdjustEvent("ev1");
        androidNative.TrackAdjustRevenueEvent("ev2", "CZK", 250.0);
        androidNative.TrackAdjustCallbackEvent("ev3", Collections.singletonMap("table", "7"));
        androidNative.TrackAdjustPartnerEvent("ev4", Collections.singletonMap("seat", "2"));
        // A null partner map makes the call do nothing rather than track the event with empty
        // parameters.
        androidNative.TrackAdjustPartnerEvent("ev5", null);
        // A plain event logs empty callback and partner maps.
        assertTrue(logged("Adjust", "trackEvent ev1 callback {} partner {}"));
        assertTrue(logged("Adjust", "trackEvent ev2 revenue 250.0 CZK"));
        assertTrue(logged("Adjust", "trackEvent ev3 callback {table=7}"));
        assertTrue(logged("Adjust", "trackEvent ev4 callback {} partner {seat=2}"));
        assertFalse(logged("Adjust", "ev5"));

        Map<String, String> strings = new HashMap<>();
        strings.put("currency", "CZK");
        strings.put("amount", "text");
        // All three maps set amount. The logged amount=true shows that the last map's value wins
        // and that TRUE is read as the boolean true.
        androidNative.TrackAppsFlyerEvent("af_purchase", strings, Collections.singletonMap("amount", "99.5"),
                Collections.singletonMap("amount", "TRUE"));
        // abc cannot be parsed in the second map, so the whole event is dropped and nothing is
        // logged for it.
        androidNative.TrackAppsFlyerEvent("af_bad", strings, Collections.singletonMap("amount", "abc"), Collections.emptyMap());
        assertTrue(logged("AppsFlyerLib", "logEvent af_purchase"));
        assertTrue(logged("AppsFlyerLib", "amount=true"));
        assertFalse(logged("AppsFlyerLib", "af_bad"));
    }

    @Test
    public void sharedImageIsSavedAndOfferedAndAFailedShareKeepsItsUrl() throws Exception {
        // Registers MediaStore under the authority media, the authority of the platform's media
        // content Uris, so the app's image inserts land in this provider.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        AndroidNative androidNative = new AndroidNative(m_activity);
        androidNative.ShareSocialMediaImage(m_base + "/table.png");
        Intent chooser = awaitChooser();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri image = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // Reading one byte proves the downloaded image was written into the provider's file.
        assertTrue(m_activity.getContentResolver().openInputStream(image).read() != -1);
        Thread.sleep(500); // the download thread clears the URL just after it opens the chooser
        // After a successful share the pending URL has been cleared, so starting a share again
        // sends nothing to Qt.
        AndroidNative.startSocialMediaShare();
        assertTrue(qt("cppEnableWriteToExternalStorage").isEmpty());

        // A refused download leaves the URL pending, so startSocialMediaShare passes it to
        // cppEnableWriteToExternalStorage.
        androidNative.ShareSocialMediaImage("http://127.0.0.1:1/refused.png");
        Thread.sleep(500);
        AndroidNative.startSocialMediaShare();
        assertEquals(Collections.singletonList("cppEnableWriteToExternalStorage(http://127.0.0.1:1/refused.png)"), qt("cppEnableWriteToExternalStorage"));
    }

    @Test
    public void appSettingsOpenAndTheNextResumeAsksForTheLocationAgain() {
        new AndroidNative(m_activity).GoToAppSettings();
        Intent settings = shadowOf(m_activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Settings opens on the app's own package, given as a package: Uri.
        assertEquals("package:eu.tormetor.poker.cz", settings.getDataString());

        // The permission is granted but location providers are off. The resume after returning
        // from settings asks for a location and reports failure with Providers disabled and id 0.
        shadowOf(m_activity.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((android.location.LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
        controller.pause().resume();
        assertEquals(Collections.singletonList("notifyRequestLocation(false, Providers disabled, 0)"), qt("notifyRequestLocation"));
    }
}
