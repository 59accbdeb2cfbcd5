/*
 * A Bugsnag error callback that hands each event to the application's addCrashLogs, whose boolean
 * result decides whether Bugsnag sends it.
 */
package com.sybevia.earth101;

import com.bugsnag.android.OnErrorCallback;

public final class CrashReportFilter implements OnErrorCallback {
    public final EarthApplication application;

    public CrashReportFilter(EarthApplication application) {
        this.application = application;
    }

    @Override
    public final boolean onError(com.bugsnag.android.Event event) {
        return this.application.addCrashLogs(event);
    }
}
