/*
 * Defers sending an acknowledgement until BillingStore is connected; runWhenConnected runs it at
 * once or after setup succeeds.
 */
package com.sybevia.earth101;

import com.android.billingclient.api.Purchase;

public final class QueueAcknowledgeTask implements Runnable {

    public final BillingStore store;

    public final Purchase purchase;

    public QueueAcknowledgeTask(BillingStore store, Purchase purchase) {
        this.store = store;
        this.purchase = purchase;
    }

    @Override
    public final void run() {
        this.store.sendAcknowledgement(this.purchase);
    }
}
