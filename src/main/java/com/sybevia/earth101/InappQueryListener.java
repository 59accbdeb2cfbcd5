package com.sybevia.earth101;

import com.android.billingclient.api.BillingResult;

import java.util.List;

/**
 * Routes the purchase query result back to the store that started the query.
 */
public final class InappQueryListener implements q0.e_2 {

	public final BillingStore store;

	public InappQueryListener(BillingStore store) {
		this.store = store;
	}

    @Override
    public final void a(BillingResult billingResult, List list) {
        store.onPurchaseQueryResult(billingResult, list);
    }
}
