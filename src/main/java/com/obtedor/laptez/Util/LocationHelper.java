/*
 * Registers a GPS listener with the system LocationManager and turns each Location into a
 * LocationFix of latitude and longitude for the callback. Fixes keep coming until stop calls
 * removeUpdates, so every start needs a matching stop.
 */
package com.obtedor.laptez.Util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/** Hands on each GPS fix until stopped. The caller holds the location permission. */
public class LocationHelper {
    private LocationManager manager;
    private LocationListener listener;

    public interface LocationCallback {
        void onLocation(LocationFix location);
    }

    public static class LocationFix {
        public final double latitude;
        public final double longitude;

        LocationFix(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }

    /**
     * Lint's permission check is suppressed because the caller must already hold location
     * permission; without it requestLocationUpdates throws a SecurityException.
     */
    @SuppressLint("MissingPermission")
    public void start(Context context, final LocationCallback callback) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocation(new LocationFix(location.getLatitude(), location.getLongitude()));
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
        // A minimum time and distance of zero ask for every fix the provider produces. Updates
        // arrive on the calling thread's Looper, which must exist.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
    }

    public void stop() {
        // Does nothing when start has not run.
        if (manager != null && listener != null) {
            manager.removeUpdates(listener);
        }
    }
}
