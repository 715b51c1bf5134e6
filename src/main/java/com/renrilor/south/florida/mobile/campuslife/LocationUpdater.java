/*
 * Keeps one static Location fed from two sources: a shared listener registered with every enabled
 * provider between requestLocationUpdates and removeLocationUpdates, and a one-off pass over the
 * providers' last known fixes. Both request methods return early without a manager or the location
 * permission.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.format.DateUtils;

/**
 * Keeps the device's last location while a home screen is shown. Nothing is requested without the
 * location permission (asked for by the location onboarding step).
 */
public class LocationUpdater {

    /** Minimum time (ms) and distance (m) between updates. */
    private static final long MIN_TIME = DateUtils.MINUTE_IN_MILLIS;
    private static final float MIN_DISTANCE = 100f;

    /** The latest known location, or null. */
    public static Location lastLocation;

    /**
     * A single shared instance, so removeUpdates(listener) unregisters it from every provider it
     * was registered with.
     */
    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            // Every update replaces the field, whatever its time, unlike requestLastKnownLocation.
            lastLocation = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * No Looper is passed, so callbacks arrive on the calling thread's Looper; call it from the
     * main thread.
     */
    @SuppressLint("MissingPermission")
    public static void requestLocationUpdates(Activity activity) {
        LocationManager manager = locationManager(activity);
        if (manager == null || !Util.hasLocationPermission(activity)) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            manager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, listener);
        }
    }

    public static void removeLocationUpdates(Activity activity) {
        LocationManager manager = locationManager(activity);
        if (manager != null) {
            manager.removeUpdates(listener);
        }
    }

    /**
     * Takes the most recent of the providers' last known locations.
     */
    @SuppressLint("MissingPermission")
    public static void requestLastKnownLocation(Context context) {
        LocationManager manager = locationManager(context);
        if (manager == null || !Util.hasLocationPermission(context)) {
            return;
        }
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            // Keeps the newest fix by time, also against the current value: with fixes at 1000 and
            // 2000 ms and a stored 1500, the 2000 fix wins; equal times keep the stored one.
            if (location != null && (lastLocation == null || location.getTime() > lastLocation.getTime())) {
                lastLocation = location;
            }
        }
    }

    private static LocationManager locationManager(Context context) {
        // getSystemService may return null, which every caller checks.
        return (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
