package com.sybevia.earth101;

import android.content.DialogInterface;

/**
 * Dialog button listener that forwards its billing manager, the handler item, the dialog and the
 * pressed button to BillingManager.handleDialogButton.
 */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final BillingManager owner;
    public final BillingManager.DialogButtonHandler item;

    public DialogClickListener2(BillingManager owner, BillingManager.DialogButtonHandler item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BillingManager.handleDialogButton(this.owner, this.item, dialog, which);
    }
}
