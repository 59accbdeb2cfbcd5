package com.sybevia.earth101;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

/**
 * Keeps the purchase so that a failed acknowledgement can be retried for that same purchase.
 */
public final class AcknowledgeResponseListener implements q0.b_2 {

    public final BillingStore store;

    public final Purchase purchase;

    public AcknowledgeResponseListener(BillingStore store, Purchase purchase) {
        this.store = store;
        this.purchase = purchase;
    }

    @Override
    public final void a(BillingResult billingResult) {
        this.store.onAcknowledgeResponse(this.purchase, billingResult);
    }
}
