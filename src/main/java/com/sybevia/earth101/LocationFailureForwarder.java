/*
 * Adapts SearchFragment to LocationProvider's failure callback, so the provider holds only the
 * interface while every failure reaches the fragment.
 */
package com.sybevia.earth101;

/**
 * Sends the location provider's failure to the owning fragment's onLocationFailed.
 */
public final class LocationFailureForwarder implements LocationProvider.OnFailureListener {

    public final SearchFragment owner;

    public LocationFailureForwarder(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onLocationFailed() {
        this.owner.onLocationFailed();
    }
}
