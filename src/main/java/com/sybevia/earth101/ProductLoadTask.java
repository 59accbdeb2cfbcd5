package com.sybevia.earth101;

/**
 * Runnable that calls BillingStore.loadProducts on the given store.
 */
public final class ProductLoadTask implements Runnable {
    public final BillingStore owner;

    public ProductLoadTask(BillingStore billingStore) {
        this.owner = billingStore;
    }

    @Override
    public final void run() {
        BillingStore.loadProducts(this.owner);
    }
}
