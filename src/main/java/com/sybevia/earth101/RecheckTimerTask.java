/*
 * A Runnable that holds an AppRater and an activity, so that AppRater.handleRecheckTimer can be
 * invoked with both whenever the task is run.
 */
package com.sybevia.earth101;

import android.app.Activity;

public final class RecheckTimerTask implements Runnable {
    public final AppRater owner;
    public final Activity activity;

    public RecheckTimerTask(AppRater owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppRater.handleRecheckTimer(this.owner, this.activity);
    }
}
