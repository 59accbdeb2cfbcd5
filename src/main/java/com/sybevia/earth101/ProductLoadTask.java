package com.sybevia.earth101;

/**
 * Runnable that calls BillingStore.fetchSkuDetails on the given store.
 */
public final class ProductLoadTask implements Runnable {
    public final BillingStore owner;

    public ProductLoadTask(BillingStore billingStore) {
        this.owner = billingStore;
    }

    @Override
    public final void run() {
        this.owner.fetchSkuDetails();
    }
}
