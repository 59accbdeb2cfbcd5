package com.sybevia.earth101;

import android.view.View;

/**
 * Sends location button clicks to the owning fragment's onLocationButtonClicked.
 */
public final class ClickForwarder implements View.OnClickListener {

    public final SearchFragment owner;

    public ClickForwarder(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        this.owner.onLocationButtonClicked(view);
    }
}
