package com.sybevia.earth101;

/**
 * Sends slider cancellation to the owning fragment's onLocationFailed.
 */
public final class ForwardingCallback implements SliderView.Callback {

    public final SearchFragment owner;

    public ForwardingCallback(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onCancelled() {
        this.owner.onLocationFailed();
    }
}
