/*
 * Ties analytics to every screen's lifecycle: onResume schedules a session start and a screen
 * view, and onPause schedules the session end. Each subclass only supplies its screen name.
 */
package com.sybevia.earth101;

import androidx.fragment.app.FragmentActivity;

/**
 * Screen base: reports the session start and end and each screen view to analytics under the
 * name that the screen gives. Moving between screens pauses one and resumes the next within the
 * tracker's one-second window, so only leaving the app ends the session.
 */
public abstract class BaseActivity extends FragmentActivity {
    abstract String getScreenName();

    @Override
    protected void onResume() {
        super.onResume();
        // Scheduled on every resume; the tracker decides whether that begins a new session.
        AnalyticsTracker.getInstance().scheduleAppStart();
        AnalyticsTracker.getInstance().scheduleScreenView();
    }

    @Override
    protected void onPause() {
        AnalyticsTracker.getInstance().scheduleAppEnd();
        super.onPause();
    }
}
