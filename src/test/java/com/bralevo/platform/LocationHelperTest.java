/*
 * Exercises LocationHelper's location requests with Geocoder replaced by GeocodingService, whose
 * static country code decides what reverse geocoding returns. Each test starts from a launched
 * activity with location permissions granted on the application. It then calls requestLocation
 * from a separate thread while the main looper is idled, and checks the notifyRequestLocation
 * replies that follow. The cases cover a denied permission retried after the user answers, a
 * recent last-known location answered at once, a stale one that makes the helper wait for a new
 * update, and a timeout that falls back to the fused provider.
 */
package com.bralevo.platform;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.bralevo.AppTest;
import com.bralevo.PokerActivity;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@Config(shadows = LocationHelperTest.GeocodingService.class)
public class LocationHelperTest extends AppTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    private PokerActivity m_activity;
    private ShadowLocationManager m_locations;

    @Before
    public void launchWithLocationAllowed() {
        m_activity = launch(new Intent(Intent.ACTION_MAIN));
        // The trailing 0 is PackageManager.PERMISSION_GRANTED, one result per permission named.
        answer(m_activity, 130, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        m_locations = shadowOf((LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE));
        shadowOf(m_activity.getApplication()).grantPermissions(LOCATION);
    }

    /** The Qt side asks from its own thread while the main looper runs. */
    private static void requestLocationFromQt(int lId) throws InterruptedException {
        Thread qt = new Thread(() -> LocationHelper.requestLocation(lId));
        qt.start();
        // The loop returns only once the thread ends; idling between 10 ms joins runs whatever the
        // thread posts to the main looper meanwhile, so a request that waits on main-thread work
        // can still finish.
        while (qt.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            qt.join(10);
        }
    }

    private static Location fix(String provider) {
        Location location = new Location(provider);
        location.setLatitude(50.08);
        location.setLongitude(14.42);
        // Both the wall-clock and the elapsed-realtime stamps are set to now, so whichever one an
        // age check reads, the location starts out recent; tests age it by idling.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return location;
    }

    /** The device's geocoding service: every place lies in the country it was given ("" for none), if any. */
    @Implements(Geocoder.class)
    public static class GeocodingService {
        static String s_countryCode = null;

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Latitude, longitude and maxResults are ignored; only s_countryCode decides the
            // answer.
            if (s_countryCode == null) {
                return Collections.emptyList();
            }
            Address address = new Address(Locale.getDefault());
            address.setCountryCode(s_countryCode.isEmpty() ? null : s_countryCode);
            return Arrays.asList(address);
        }
    }

    private static void geocoderFinds(String countryCode) {
        GeocodingService.s_countryCode = countryCode;
    }

    @Test
    public void withoutPermissionItAsksAndRequestsAgainOnceAllowed() throws Exception {
        shadowOf(m_activity.getApplication()).denyPermissions(LOCATION);
        requestLocationFromQt(7);
        // Code 3 is the location request; without permission no reply is expected until it is
        // answered.
        assertEquals(3, shadowOf(m_activity).getLastRequestedPermission().requestCode);
        assertTrue(qt("notifyRequestLocation").isEmpty());

        // Providers are switched off before the answer, so the repeated request ends in the
        // "Providers disabled" failure, which also shows that it was made again.
        m_locations.setLocationEnabled(false);
        shadowOf(m_activity.getApplication()).grantPermissions(LOCATION);
        // Two zeros, one PERMISSION_GRANTED result for each of the two location permissions.
        answer(m_activity, 3, LOCATION, 0, 0);
        assertEquals(Arrays.asList("notifyRequestLocation(false, Providers disabled, 7)"), qt("notifyRequestLocation"));
    }

    @Test
    public void recentFixReportsItsCountryAndAnUnknownPlaceReportsNothing() throws Exception {
        // A GPS location stamped now counts as recent, so the reply comes without waiting for an
        // update.
        m_locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER));
        geocoderFinds("CZ");
        requestLocationFromQt(8);
        assertEquals(Arrays.asList("notifyRequestLocation(true, CZ, 8)"), qt("notifyRequestLocation"));

        // The same location is reused and replies accumulate, so this one is second, at index 1;
        // no addresses gives false with an empty country.
        geocoderFinds(null);
        requestLocationFromQt(9);
        assertEquals("notifyRequestLocation(false, , 9)", qt("notifyRequestLocation").get(1));

        // An address without a country code also gives false and an empty country, third at index
        // 2.
        geocoderFinds("");
        requestLocationFromQt(12);
        assertEquals("notifyRequestLocation(false, , 12)", qt("notifyRequestLocation").get(2));
    }

    @Test
    public void oldFixMakesItListenAndANewFixReportsItsCountry() throws Exception {
        m_locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER));
        // 11 * 60 * 1000 = 660000 ms, eleven minutes, enough that the network location is too old
        // to answer with.
        idle(11 * 60 * 1000);
        geocoderFinds("SK");
        requestLocationFromQt(10);
        assertTrue(qt("notifyRequestLocation").isEmpty());

        // The new GPS update reaches the listener left waiting by request 10, which then geocodes
        // it.
        m_locations.simulateLocation(fix(LocationManager.GPS_PROVIDER));
        idle(0);
        assertEquals(Arrays.asList("notifyRequestLocation(true, SK, 10)"), qt("notifyRequestLocation"));

        // Ages the location from the update above by the same eleven minutes, so request 13 also
        // waits.
        idle(11 * 60 * 1000);
        requestLocationFromQt(13);
        // Hands a result straight to the static mLocationCallback, read by reflection, since no
        // fused provider runs here; the reply for 13 is the second one recorded.
        ReflectionHelpers.<LocationCallback>getStaticField(LocationHelper.class, "mLocationCallback")
                .onLocationResult(LocationResult.create(Arrays.asList(fix(LocationManager.GPS_PROVIDER))));
        assertEquals("notifyRequestLocation(true, SK, 13)", qt("notifyRequestLocation").get(1));
    }

    @Test
    public void noFixWithinTenSecondsFallsBackToTheFusedProvider() throws Exception {
        requestLocationFromQt(11);
        // Waits in real time, up to 15000 ms, idling the main looper every 50 ms, which leaves
        // room past the ten-second wait the test name gives.
        long end = System.currentTimeMillis() + 15000;
        List<String> calls;
        while ((calls = qt("notifyRequestLocation")).isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Play services are absent here, so the fused provider's last location fails.
        assertEquals(Arrays.asList("notifyRequestLocation(false, , 11)"), calls);
    }
}
