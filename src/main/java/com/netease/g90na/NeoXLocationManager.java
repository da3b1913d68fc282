/*
 * Registers itself with LocationManager for GPS and network updates and sends each fix to the
 * engine; the three status callbacks are empty. Pair startUpdatingLocation with
 * stopUpdatingLocation on the same instance, because removeUpdates unregisters this listener
 * object. openLocationSetting opens the system location settings from any context, since it adds
 * FLAG_ACTIVITY_NEW_TASK.
 */
package com.netease.g90na;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.netease.neox.NativeInterface;

/**
 * Location updates for the engine: each new fix goes to NativeOnLocationUpdated(latitude, longitude).
 */
public class NeoXLocationManager implements LocationListener {
    /**
     * An update needs at least 10 s since the last one and at least 10 m of movement.
     */
    private static final long MIN_TIME_MS = 10000;
    private static final float MIN_DISTANCE_M = 10;

    /**
     * Asks every enabled provider (GPS, network) for updates; false when none is enabled or the
     * location permission is missing.
     */
    public boolean startUpdatingLocation(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        boolean started = false;
        // Both providers are tried in turn. With GPS off and network on, only network registers
        // and the method still returns true.
        for (String provider : new String[] {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            try {
                if (lm.isProviderEnabled(provider)) {
                    // The main looper delivers callbacks on the UI thread, so a caller's thread
                    // needs no looper of its own.
                    lm.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, this, Looper.getMainLooper());
                    started = true;
                }
            } catch (SecurityException | IllegalArgumentException e) {
                // no permission, or no such provider on this device
            }
        }
        return started;
    }

    public void stopUpdatingLocation(Context context) {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
    }

    public void openLocationSetting(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    @Override
    public void onLocationChanged(Location location) {
        NativeInterface.NativeOnLocationUpdated(location.getLatitude(), location.getLongitude());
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
}
