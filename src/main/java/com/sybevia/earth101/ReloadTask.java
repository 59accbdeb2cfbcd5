/*
 * A Runnable that calls BillingManager.BillingSetup.reload when run.
 */
package com.sybevia.earth101;

public final class ReloadTask implements Runnable {
    @Override
    public final void run() {
        BillingManager.BillingSetup.reload();
    }
}
