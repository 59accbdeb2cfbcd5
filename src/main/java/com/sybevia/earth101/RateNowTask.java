/*
 * A Runnable that holds an AppRater and an activity, so that the call to
 * AppRater.handleRateNowDelayed with both can be scheduled and run later.
 */
package com.sybevia.earth101;

import android.app.Activity;

public final class RateNowTask implements Runnable {
    public final AppRater owner;
    public final Activity activity;

    public RateNowTask(AppRater owner, Activity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void run() {
        AppRater.handleRateNowDelayed(this.owner, this.activity);
    }
}
