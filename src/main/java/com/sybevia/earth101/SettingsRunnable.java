package com.sybevia.earth101;

/**
 * Runnable that calls handleST on the given billing manager.
 */
public final class SettingsRunnable implements Runnable {
    public final BillingManager target;

    public SettingsRunnable(BillingManager target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.handleST();
    }
}
