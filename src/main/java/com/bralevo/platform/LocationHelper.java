/*
 * Resolves the device's country code for native code and reports it back through
 * notifyRequestLocation, tagged with the caller's request id. setMainActivity must run first,
 * because every lookup takes its system services, Geocoder context and fused client from the
 * stored Activity. requestLocation does its work on the UI thread: it checks permission and
 * whether location is switched on, and reuses a last known fix younger than ten minutes. Otherwise
 * it registers a TimeoutableLocationListener with the GPS and network providers and also starts a
 * fused-provider callback. The first fix from either source is reverse-geocoded by getCountry and
 * stops the others; if none arrives within ten seconds, the timer falls back to the fused
 * provider's last location.
 */
package com.bralevo.platform;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.bralevo.PokerLog;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class LocationHelper {

    public static final int PERMISSION_ACCESS_COARSE_LOCATION = 2;
    public static final int PERMISSION_ACCESS_FINE_LOCATION = 3;

    /**
     * Set to true by goToAppSettings; this class never reads or clears it, so its meaning lies
     * with whatever code checks the public field.
     */
    public static boolean m_bAppSettingsOpened = false;
    private static FusedLocationProviderClient mFusedLocationClient;
    /**
     * Holds the callback of the most recent requestLocation call; each call replaces it, and
     * stopLocationUpdateAndTimer removes whichever callback it holds at that moment.
     */
    private static LocationCallback mLocationCallback;
    private static Activity mainActivity_ = null;
    /**
     * Must be called before any other method here, since each of them dereferences the stored
     * Activity or the fused client created from it.
     */
    static public void setMainActivity(Activity ma) {
        PokerLog.i(LocationHelper.class.getName(), "setMainActivity()");
        mainActivity_ = ma;
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(ma);
    }

    private static Activity _getMainActivity() {
        return  mainActivity_;
    }
    Handler handler = new Handler();
    static public void goToAppSettings() {
        PokerLog.i(LocationHelper.class.getName(), "GoToAppSettings()");
        m_bAppSettingsOpened = true;
    }
    /**
     * Implemented in native code. success is true only when a non-empty country code is passed; on
     * failure the country argument carries either "Providers disabled" or "".
     */
    public static native void notifyRequestLocation(boolean success, String country, int lId);
    public static native void notifyUserToAppoveLocation();

    /**
     * Id of the latest requestLocation call. The fused last-location fallback reports under this
     * id rather than the lId of the listener whose timer fired, so a newer request changes which
     * id a pending fallback uses.
     */
    public static int lastRequstedListenerId = 0;

    public static void requestLocation(final int lId) {
        lastRequstedListenerId = lId;
        PokerLog.i(LocationHelper.class.getName(), "LocationHelper: "+lId);

        // The Callable's result means the request was handled: true once it has notified, asked
        // for permission or started updates, and false only when an exception was caught. A false
        // result makes the caller send the last-known fallback.
        FutureTask<Boolean> future = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                boolean ret = false;
                try {

                    // When neither permission is granted, this opens the system dialog and returns
                    // true without notifying, so this call itself sends nothing to native code.
                    if(!checkNetworkProviderPermissionAndRequestIfNeed()){
                        PokerLog.i(LocationHelper.class.getName(), "Request permision ");
                        return true;
                    }
                    if (!isLocationAvailable()) {
                        PokerLog.i(LocationHelper.class.getName(), "Location not available");
                        notifyRequestLocation(false, "Providers disabled", lId);
                        return true;
                    }
                    LocationManager locationManager = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);

                    PokerLog.i(LocationHelper.class.getName(), "Look for last know location");
                    Location lastKnowLocation = getLastKnowLocation();
                    if (lastKnowLocation != null) {
                       // The difference of two elapsed-realtime stamps in nanoseconds, divided by
                       // 1e9, gives whole seconds; a fix taken 12.5 minutes ago gives 750, which
                       // fails the 600-second check below.
                       long timeout = (SystemClock.elapsedRealtimeNanos() - lastKnowLocation.getElapsedRealtimeNanos()) / 1_000_000_000L;
                       String countryCode = getCountry(lastKnowLocation);
                        PokerLog.i(LocationHelper.class.getName(), "lastKnown " + countryCode);
                        PokerLog.i(LocationHelper.class.getName(), " last check time diff " + timeout);
                        // A last known location younger than 10 minutes is used directly
                        if(timeout < 60 * 10) {
                            PokerLog.i(LocationHelper.class.getName(), "Notifiy with last know location " );
                            // An empty code from a failed geocode is reported with success false.
                            notifyRequestLocation(!countryCode.isEmpty(), countryCode, lId);
                            return true;
                        }
                    }

                    PokerLog.i(LocationHelper.class.getName(), "Define a listener that responds to location updates");
                    // The 10000 ms timeout starts on construction, so every path that gives up
                    // after this point must stop the listener, as the failure branch below does.
                    final TimeoutableLocationListener locationListener = new TimeoutableLocationListener(locationManager, 10000, lId);


                    PokerLog.i(LocationHelper.class.getName(), "Register the listener with the Location Manager to receive location updates");
                    // Both providers are registered, so the non-short-circuit operator is used
                    boolean locationRequested = requestLocationIfPossible(locationManager, LocationManager.GPS_PROVIDER, locationListener) |
                            requestLocationIfPossible(locationManager, LocationManager.NETWORK_PROVIDER, locationListener);

                    if (!locationRequested) {
                        notifyRequestLocation(false, "Providers disabled", lId);

                        locationListener.stopLocationUpdateAndTimer();
                        return true;
                    }

                    // Fused updates run alongside the provider listener: every 10 s, no faster
                    // than every 5 s, at balanced-power priority.
                    LocationRequest locationRequest = new LocationRequest();
                    locationRequest.setInterval(10000);
                    locationRequest.setFastestInterval(5000);
                    locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

                    // Each request gets its own callback, with its own lId and locationListener.
                    mLocationCallback = new LocationCallback() {
                        @Override
                        public void onLocationResult(LocationResult locationResult) {
                            PokerLog.i(LocationHelper.class.getName(), "onLocationResult");
                            for (Location location : locationResult.getLocations()) {

                                String countryCode = getCountry(location);
                                // The listener's stop also removes this fused callback and cancels
                                // the timer, so the first fix from this source ends the provider
                                // updates as well.
                                notifyRequestLocation(countryCode != null && !countryCode.isEmpty(), countryCode, lId);
                                locationListener.stopLocationUpdateAndTimer();
                            }
                        }
                    };
                    mFusedLocationClient.requestLocationUpdates(locationRequest,
                            mLocationCallback,
                            null /* Looper */);
                    ret = true;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    PokerLog.e(LocationHelper.class.getName(), "Cant request location");
                }

                return ret;
            }
        });

        // runOnUiThread runs the task at once when already on the UI thread and otherwise posts
        // it; the get below then waits for its result for at most 3 s.
        _getMainActivity().runOnUiThread(future);
        boolean locationRequested = false;
        try {
               // A timeout, an interruption or a failure inside the task leaves locationRequested
               // false.
               locationRequested = future.get(3, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();

        }
        if(!locationRequested) {
            PokerLog.e(LocationHelper.class.getName(), "Cant request location");

            // getCountry returns "" for a null location, so with no last known fix this reports
            // success false and an empty code.
            String countryCode = getCountry(getLastKnowLocation());
            PokerLog.i(LocationHelper.class.getName(), "lastKnown " + countryCode);
            notifyRequestLocation(!countryCode.isEmpty(), countryCode, lId);
        }

        PokerLog.i(LocationHelper.class.getName(), "requestLocationUpdates");
    }

    /**
     * Returns "" for a null location, for no address or country code, or when the lookup throws.
     * The Geocoder call is synchronous and blocks the calling thread until the lookup finishes.
     */
    public static String getCountry(Location l) {
        String countryCode = "";
        if (l != null)
            try {
                Geocoder geocoder = new Geocoder(_getMainActivity(), Locale.getDefault());
                List<Address> addresses = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);

                if (addresses != null && !addresses.isEmpty()) {

                    // At most one address is requested, and only its country code is kept.
                    countryCode = addresses.get(0).getCountryCode();
                    if (countryCode != null)
                        PokerLog.i(LocationHelper.class.getName(), "country " + countryCode);
                    else
                        countryCode = "";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                PokerLog.i(LocationHelper.class.getName(), "Location " + l.getLatitude() + " " + l.getLongitude());
            }
        return countryCode;
    }

    public static void removeListener(LocationListener listener) {
        try {
            LocationManager locationManager = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
            // Any exception, from looking up the service or from the removal, is printed and
            // otherwise ignored.
            locationManager.removeUpdates(listener);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true only when the provider is enabled and registration did not throw. Updates are
     * asked for every 1000 ms with a 0 m minimum distance. This overload delivers callbacks on the
     * calling thread's Looper, and requestLocation calls it on the UI thread.
     */
    public static boolean requestLocationIfPossible(LocationManager locationManager, String locationProvider, LocationListener listener) {
        try {
            PokerLog.i(LocationHelper.class.getName(), "requestLocationOrGetLastKnown " + locationProvider);

            if (locationManager.isProviderEnabled(locationProvider)) {
                PokerLog.i(LocationHelper.class.getName(), "Enabled  " + locationProvider);

                locationManager.requestLocationUpdates(locationProvider, 1000, 0, listener);
                return true;
            }
            PokerLog.i(LocationHelper.class.getName(), "disabled " + locationProvider);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Picks the newer of the network and GPS fixes by elapsed realtime, with ties going to GPS. It
     * returns null when both are absent or when any call throws, for example without location
     * permission.
     */
    public static Location getLastKnowLocation() {

        try {
            LocationManager locationManager = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);

            Location lastNetworkKnownLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            Location lastGpsKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            PokerLog.i(LocationHelper.class.getName(), "lastNetworkKnownLocation " + lastNetworkKnownLocation);
            PokerLog.i(LocationHelper.class.getName(), "lastGpsKnownLocation " + lastGpsKnownLocation);
            if (lastNetworkKnownLocation == null)
                return lastGpsKnownLocation;
            if (lastGpsKnownLocation == null)
                return lastNetworkKnownLocation;

            return lastNetworkKnownLocation.getElapsedRealtimeNanos() > lastGpsKnownLocation.getElapsedRealtimeNanos() ? lastNetworkKnownLocation : lastGpsKnownLocation;

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the fused client for its cached location. Both listeners are tied to the Activity, so
     * they are dropped once it stops. Every result is reported under lastRequstedListenerId.
     */
    public static void requestLastKnownFromFusesProvider(){
        Task<Location> lastLocation = mFusedLocationClient.getLastLocation();
        lastLocation.addOnSuccessListener(_getMainActivity(), new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(final Location location) {
                PokerLog.i(LocationHelper.class.getName(), "onSuccess " + location);
                if (location != null) {
                    // Geocoding for a non-null fused location runs on the UI thread, and a
                    // geocoding failure still ends in a notification with success false.
                    _getMainActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String countryCode = "";
                            try {

                                countryCode = getCountry(location);
                                PokerLog.i(LocationHelper.class.getName(), "lastKnown " + countryCode);
                            } catch (Exception ex) {
                                ex.printStackTrace();

                                PokerLog.i(LocationHelper.class.getName(), "Last location " + location.getLatitude() + " " + location.getLongitude());
                            }
                            notifyRequestLocation(!countryCode.isEmpty(), countryCode, lastRequstedListenerId);

                        }
                    });

                } else {
                    // A null fused location falls back to the newer LocationManager fix; if that
                    // is also null, the result is an empty code with success false.
                    String countryCode = getCountry(getLastKnowLocation());
                    notifyRequestLocation(countryCode != null && !countryCode.isEmpty(), countryCode, lastRequstedListenerId);

                }
            }
        });
        lastLocation.addOnFailureListener(_getMainActivity(), new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                e.printStackTrace();
                PokerLog.i(LocationHelper.class.getName(), "Failed to find last known location ");
                notifyRequestLocation(false, "", lastRequstedListenerId);
            }
        });
    }


    /**
     * Returns true if either fine or coarse location is granted. Only when both are missing does
     * it open the system dialog, with request code PERMISSION_ACCESS_FINE_LOCATION (3), and return
     * false. The user's answer goes to the Activity's permission-result callback, not to this
     * method.
     */
    public static boolean checkNetworkProviderPermissionAndRequestIfNeed() {

        if (ContextCompat.checkSelfPermission(_getMainActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(_getMainActivity(),
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(_getMainActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    PERMISSION_ACCESS_FINE_LOCATION);
            return false;
        } else {
            return true;
        }
    }

    public static boolean isLocationAvailable() {


        // LocationManager.isLocationEnabled exists from API 28 (P) onward; older versions read the
        // secure location-mode setting instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return isLocationAvailableOld();
        } else {
            LocationManager locationManager = (LocationManager) _getMainActivity().getSystemService(Context.LOCATION_SERVICE);
            return locationManager.isLocationEnabled();
        }

    }

    public static boolean isLocationAvailableOld() {
        // Starting from OFF means a failed settings read counts as location being unavailable.
        int locationMode = Settings.Secure.LOCATION_MODE_OFF;
        try {
            locationMode = Settings.Secure.getInt(_getMainActivity().getContentResolver(), Settings.Secure.LOCATION_MODE);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return locationMode != Settings.Secure.LOCATION_MODE_OFF;
    }
    /**
     * Always asks for both permissions and returns true whatever the user later answers, since the
     * answer arrives asynchronously.
     */
    public static boolean requestPermission() {
        PokerLog.i("LocationHelper", "requestPermissionWithDelay");

        ActivityCompat.requestPermissions(_getMainActivity(),
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                PERMISSION_ACCESS_FINE_LOCATION);

        return true;
    }



    /**
     * Wraps a provider listener with a one-shot timeout. Whichever comes first, a fix or the
     * timer, calls stopLocationUpdateAndTimer and produces a notification for lId.
     */
    static class TimeoutableLocationListener implements LocationListener {
        protected Timer timerTimeout = new Timer();
        protected final int lId;
        protected LocationManager locaMan;


        public TimeoutableLocationListener(LocationManager locaMan, long updateTimeout, int lId) {
            this.lId = lId;
            this.locaMan = locaMan;

            // On timeout, fall back to the fused provider's last known location
            timerTimeout.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {

                        PokerLog.i(LocationHelper.class.getName(), "TimerTask");
                        stopLocationUpdateAndTimer();

                        requestLastKnownFromFusesProvider();

                    } catch (Exception e) {
                        e.printStackTrace();
                        String countryCode = getCountry(getLastKnowLocation());
                        notifyRequestLocation(!countryCode.isEmpty(), countryCode, lId);
                    }
                }
            }, updateTimeout);
        }

        public void onLocationChanged(Location location) {
            try {
                // Stopping before the slow geocode removes this listener from both providers and
                // cancels the ten-second fallback, so it does not report as well.
                stopLocationUpdateAndTimer();
                PokerLog.i(LocationHelper.class.getName(), "onLocationChanged");

                String countryCode = getCountry(location);
                notifyRequestLocation(!countryCode.isEmpty(), countryCode, lId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Provider state changes are only logged; the timer stays the only fallback when a
         * provider turns off.
         */
        public void onProviderDisabled(String provider) {
            PokerLog.i(LocationHelper.class.getName(), "onProviderDisabled");

        }

        public void onProviderEnabled(String provider) {
            PokerLog.i(LocationHelper.class.getName(), "onProviderDisabled");

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
            PokerLog.i(LocationHelper.class.getName(), "onStatusChanged");

        }

        /**
         * This may be called more than once, from the fix callback, the fused callback and the
         * timer. The Timer is nulled after it is cancelled, so later calls only repeat the
         * removals. The fused callback field holds the latest request's callback, so this stops the
         * fused updates of that request.
         */
        public void stopLocationUpdateAndTimer(){
            try{
                PokerLog.i(LocationHelper.class.getName(), "stopLocationUpdateAndTimer");

                locaMan.removeUpdates(this);
                mFusedLocationClient.removeLocationUpdates(mLocationCallback);
                if (timerTimeout != null) {
                    // Timer.cancel may be called from within the timer's own task, as the timeout
                    // path does. Cancelling drops the pending timeout, and nulling the field makes
                    // the next call skip this block.
                    timerTimeout.cancel();
                    timerTimeout.purge();
                    timerTimeout = null;

                }           } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
