/*
 * Defers one purchase: the store and product are fixed at construction, and run starts that
 * store's purchase flow for that product whenever the task is executed.
 */
package com.sybevia.earth101;

/**
 * Wraps one BillingStore.startPurchaseFlow call as a Runnable, using the store and product fixed at
 * construction.
 */
public final class PurchaseFlowTask implements Runnable {
    public final BillingStore billingStore;
    public final BillingStore.SkuProduct skuProduct;

    public PurchaseFlowTask(BillingStore billingStore, BillingStore.SkuProduct skuProduct) {
        this.billingStore = billingStore;
        this.skuProduct = skuProduct;
    }

    @Override
    public final void run() {
        this.billingStore.startPurchaseFlow(this.skuProduct);
    }
}
