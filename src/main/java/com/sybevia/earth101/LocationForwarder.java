/*
 * Adapts SearchFragment to LocationProvider's fix callback; the fragment is fixed at construction
 * and exposed as a public final field.
 */
package com.sybevia.earth101;

public final class LocationForwarder implements LocationProvider.OnLocationListener {
  public final SearchFragment owner;

  public LocationForwarder(SearchFragment searchFragment) {
    this.owner = searchFragment;
  }

  /**
   * Passes both coordinates unchanged to owner.onLocationReceived.
   */
  @Override public final void onLocationReceived(float latitude, float longitude) {
    owner.onLocationReceived(latitude, longitude);
  }
}
