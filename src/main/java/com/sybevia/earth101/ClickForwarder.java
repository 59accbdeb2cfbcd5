package com.sybevia.earth101;

import android.view.View;

/**
 * Sends location button clicks to SearchFragment's static handler for the owning fragment.
 */
public final class ClickForwarder implements View.OnClickListener {

    public final SearchFragment owner;

    public ClickForwarder(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        SearchFragment.onLocationButtonClick(this.owner, view);
    }
}
