package com.sybevia.earth101;

import android.view.View;
import android.widget.AdapterView;

/**
 * Turns list item clicks into calls to the owning fragment's onObjectClicked.
 */
public final class ItemClickForwarder implements AdapterView.OnItemClickListener {

    public final SearchFragment owner;

    public ItemClickForwarder(SearchFragment owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int listAdapterPosition, long rowId) {
        this.owner.onObjectClicked(adapterView, view, listAdapterPosition, rowId);
    }
}
