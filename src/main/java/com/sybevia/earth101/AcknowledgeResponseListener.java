/*
 * Carries a purchase with its acknowledge request so that, when the billing library answers,
 * BillingStore.onAcknowledgeResponse knows which purchase the result is for and can schedule a
 * retry on failure.
 */
package com.sybevia.earth101;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

public final class AcknowledgeResponseListener implements AcknowledgePurchaseResponseListener {

    public final BillingStore store;

    public final Purchase purchase;

    public AcknowledgeResponseListener(BillingStore store, Purchase purchase) {
        this.store = store;
        this.purchase = purchase;
    }

    @Override
    public final void onAcknowledgePurchaseResponse(BillingResult billingResult) {
        this.store.onAcknowledgeResponse(this.purchase, billingResult);
    }
}
