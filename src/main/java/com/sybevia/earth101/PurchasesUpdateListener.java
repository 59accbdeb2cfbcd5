/*
 * Adapts the billing library's purchase-update callback to one BillingStore, passing the result
 * and purchase list through unchanged so the store's onPurchasesUpdated handles every update.
 */
package com.sybevia.earth101;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Forwards the billing result and purchase list to BillingStore.onPurchasesUpdated for the stored
 * store.
 */
public final class PurchasesUpdateListener implements PurchasesUpdatedListener {
    public final BillingStore store;

    public PurchasesUpdateListener(BillingStore billingStore) {
        this.store = billingStore;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult result, List<Purchase> list) {
        this.store.onPurchasesUpdated(result, list);
    }
}
