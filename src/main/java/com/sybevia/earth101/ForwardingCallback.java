package com.sybevia.earth101;

/**
 * Sends slider cancellation to SearchFragment's static handler for the owning fragment.
 */
public final class ForwardingCallback implements SliderView.Callback {

    public final SearchFragment owner;

    public ForwardingCallback(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancelled() {
        SearchFragment.onLocationCancelled(this.owner);
    }
}
