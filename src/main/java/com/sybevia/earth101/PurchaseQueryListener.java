package com.sybevia.earth101;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * Forwards the billing result and purchase list to BillingStore.onPurchasesUpdated for the stored
 * store.
 */
public final class PurchaseQueryListener implements PurchasesUpdatedListener {
    public final BillingStore viewModel;

    public PurchaseQueryListener(BillingStore billingStore) {
        this.viewModel = billingStore;
    }

    @Override
    public final void onPurchasesUpdated(BillingResult result, List list) {
        this.viewModel.onPurchasesUpdated(result, list);
    }
}
