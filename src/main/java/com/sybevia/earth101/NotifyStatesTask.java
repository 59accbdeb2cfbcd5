/*
 * Lets a BillingManager's notifyAllStatesChanged be posted or queued as a Runnable on the manager
 * held since construction.
 */
package com.sybevia.earth101;

/**
 * Runnable that calls notifyAllStatesChanged on the given billing manager.
 */
public final class NotifyStatesTask implements Runnable {
    public final BillingManager target;

    public NotifyStatesTask(BillingManager target) {
        this.target = target;
    }

    @Override
    public final void run() {
        this.target.notifyAllStatesChanged();
    }
}
