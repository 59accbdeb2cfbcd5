package com.sybevia.earth101;

import android.content.DialogInterface;

/**
 * Forwards dialog clicks to onRationaleAccepted of the fragment given at construction.
 */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final SearchFragment searchFragment;

    public DialogClickListener(SearchFragment searchFragment) {
        this.searchFragment = searchFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        this.searchFragment.onRationaleAccepted(dialogInterface, which);
    }
}
