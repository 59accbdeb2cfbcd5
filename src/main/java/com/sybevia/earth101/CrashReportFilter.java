package com.sybevia.earth101;

import com.bugsnag.android.k2_2;

/**
 * Hands each Bugsnag event to EarthApplication.addCrashLogs and returns its result unchanged.
 */
public final class CrashReportFilter implements k2_2 {
    public final EarthApplication application;

    public CrashReportFilter(EarthApplication application) {
        this.application = application;
    }

    @Override
    public final boolean a(com.bugsnag.android.b1_2 event) {
        return EarthApplication.addCrashLogs(this.application, event);
    }
}
