/*
 * Passes each click on a dialog button, with the dialog and button index, to
 * BillingManager.handleDialogClick for the product it was made for.
 */
package com.sybevia.earth101;

import android.content.DialogInterface;

public final class ForwardingClickListener implements DialogInterface.OnClickListener {
    public final BillingManager.Product target;

    public ForwardingClickListener(BillingManager.Product target) {
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        BillingManager.handleDialogClick(target, dialogInterface, i);
    }
}
