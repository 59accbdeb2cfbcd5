/*
 * A Runnable that passes the timestamp captured at construction to
 * EarthApplication.recordLoadingTime.
 */
package com.sybevia.earth101;

public final class DelayedAppTask implements Runnable {
    public final long timestamp;

    public DelayedAppTask(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final void run() {
        EarthApplication.recordLoadingTime(this.timestamp);
    }
}
