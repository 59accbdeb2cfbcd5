/*
 * A Runnable that starts BillingStore's in-app purchase query, so the query can wait for a billing
 * connection.
 */
package com.sybevia.earth101;

public final class QueryPurchasesRunnable implements Runnable {

    public final BillingStore store;

    public QueryPurchasesRunnable(BillingStore store) {
        this.store = store;
    }

    @Override
    public final void run() {
        this.store.queryInappPurchases();
    }
}
