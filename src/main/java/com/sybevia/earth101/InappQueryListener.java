/*
 * Passes the result of the in-app purchase query straight to BillingStore.onPurchaseQueryResult.
 * That method verifies and records each returned purchase when the code is OK or
 * ITEM_ALREADY_OWNED.
 */
package com.sybevia.earth101;

import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;

import java.util.List;

public final class InappQueryListener implements PurchasesResponseListener {

	public final BillingStore store;

	public InappQueryListener(BillingStore store) {
		this.store = store;
	}

    @Override
    public final void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {
        store.onPurchaseQueryResult(billingResult, list);
    }
}
