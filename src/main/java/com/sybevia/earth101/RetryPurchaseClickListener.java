/*
 * Binds a BillingManager and a product to a dialog button. On a click it hands them, together with
 * the dialog and the pressed button's code, to the static handleRetryClick, which decides what
 * that button does.
 */
package com.sybevia.earth101;

import android.content.DialogInterface;

/**
 * Dialog button listener that forwards its billing manager, the product, the dialog and the
 * pressed button to BillingManager.handleRetryClick.
 */
public final class RetryPurchaseClickListener implements DialogInterface.OnClickListener {
    public final BillingManager owner;
    public final BillingManager.Product product;

    public RetryPurchaseClickListener(BillingManager owner, BillingManager.Product product) {
        this.owner = owner;
        this.product = product;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        BillingManager.handleRetryClick(this.owner, this.product, dialog, which);
    }
}
