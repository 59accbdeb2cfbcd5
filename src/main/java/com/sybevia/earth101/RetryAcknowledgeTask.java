/*
 * Posted after a failed acknowledgement. Running it rechecks the purchase, which is sent again
 * only if it is still purchased and unacknowledged.
 */
package com.sybevia.earth101;

import com.android.billingclient.api.Purchase;

public final class RetryAcknowledgeTask implements Runnable {

    public final BillingStore store;

    public final Purchase purchase;

    public RetryAcknowledgeTask(BillingStore store, Purchase purchase) {
        this.store = store;
        this.purchase = purchase;
    }

    @Override
    public final void run() {
        this.store.checkAcknowledgement(this.purchase);
    }
}
