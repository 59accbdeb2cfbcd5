/*
 * Both listeners must be set before startUpdatingLocation, because the callbacks call them without
 * null checks. Starting registers this object with the LocationManager. Each fix is passed on as
 * two floats, and stopping, or the provider being turned off, unregisters it.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * SearchFragment's location provider: it asks Android's coarse (network) provider for fixes and
 * passes each one on, and reports a failure when the provider is turned off while locating. The
 * caller must hold ACCESS_COARSE_LOCATION.
 */
final class LocationProvider implements LocationListener {

    interface OnLocationListener {
        void onLocationReceived(float latitude, float longitude);
    }

    interface OnFailureListener {
        void onLocationFailed();
    }

    /**
     * One listener of each kind; a later setter call replaces the earlier one.
     */
    private OnLocationListener locationListener;
    private OnFailureListener failureListener;

    void setLocationListener(OnLocationListener listener) {
        locationListener = listener;
    }

    void setFailureListener(OnFailureListener listener) {
        failureListener = listener;
    }

    private static LocationManager getLocationManager() {
        // Relies on EarthApplication.getAppContext, so it works only after the application's
        // onCreate.
        return (LocationManager) EarthApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Fixes arrive on the main thread. Returns false when the network provider is off or absent.
     */
    boolean startUpdatingLocation() {
        LocationManager manager = getLocationManager();
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return false;
        // Zero minimum time and zero minimum distance ask for every fix the provider delivers. The
        // main looper decides the thread on which the callbacks run.
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
        return true;
    }

    void stopUpdatingLocation() {
        getLocationManager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        // Narrowing to float keeps about seven significant digits: 48.8583701 becomes roughly
        // 48.85837.
        locationListener.onLocationReceived((float) location.getLatitude(), (float) location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Unregisters first, so no fix arrives after the failure has been reported.
        stopUpdatingLocation();
        failureListener.onLocationFailed();
    }

    /**
     * Turning the provider on again does not restart updates; the caller has to call
     * startUpdatingLocation again.
     */
    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
