package com.sybevia.earth101;

import java.util.List;

/**
 * Forwards the billing result and purchase list to BillingStore.handlePurchases for the stored
 * store.
 */
public final class PurchaseQueryListener implements q0.f_2 {
    public final BillingStore viewModel;

    public PurchaseQueryListener(BillingStore billingStore) {
        this.viewModel = billingStore;
    }

    @Override
    public final void a(com.android.billingclient.api.d_2 result, List list) {
        BillingStore.handlePurchases(this.viewModel, result, list);
    }
}
