package com.sybevia.earth101;

public final class ValueChangeForwarder implements SliderView.OnValueChangeListener {
  public final SearchFragment owner;

  public ValueChangeForwarder(SearchFragment searchFragment) {
    this.owner = searchFragment;
  }

  /**
   * Passes both slider values unchanged to owner.onLocationReceived.
   */
  @Override public final void onValueChange(float first, float second) {
    owner.onLocationReceived(first, second);
  }
}
