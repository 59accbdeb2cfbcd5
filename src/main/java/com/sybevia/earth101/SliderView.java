package com.sybevia.earth101;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * SearchFragment's location provider (the class keeps the name the fragment uses): it asks
 * Android's coarse (network) provider for fixes and passes each one on, and reports a failure when
 * the provider is turned off while locating. The caller must hold ACCESS_COARSE_LOCATION.
 */
final class SliderView implements LocationListener {

    interface OnValueChangeListener {
        void onValueChange(float latitude, float longitude);
    }

    interface Callback {
        void onCancelled();
    }

    private OnValueChangeListener locationListener;
    private Callback failureListener;

    void setLocationListener(OnValueChangeListener listener) {
        locationListener = listener;
    }

    void setFailureListener(Callback listener) {
        failureListener = listener;
    }

    private static LocationManager getLocationManager() {
        return (LocationManager) EarthApplication.getAppContext().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Fixes arrive on the main thread. Returns false when the network provider is off or absent.
     */
    boolean startUpdatingLocation() {
        LocationManager manager = getLocationManager();
        if (!manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) return false;
        manager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
        return true;
    }

    void stopUpdatingLocation() {
        getLocationManager().removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        locationListener.onValueChange((float) location.getLatitude(), (float) location.getLongitude());
    }

    @Override
    public void onProviderDisabled(String provider) {
        stopUpdatingLocation();
        failureListener.onCancelled();
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
