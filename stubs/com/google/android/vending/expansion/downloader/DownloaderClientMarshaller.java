package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: starts the download service when the expansion file is missing.
 */
public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * Starts serviceClass unless the expansion file is already there. launchIntent is the screen
     * that shows the download; the stand-in shows no notification, so it is not used.
     */
    public static int startDownloadServiceIfRequired(Context ctx, Intent launchIntent, Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        // Checks only that the file exists; the library also consults its download records and can
        // return LVL_CHECK_REQUIRED.
        if (Helpers.expansionFile(ctx).exists()) return NO_DOWNLOAD_REQUIRED;
        ctx.startService(new Intent(ctx, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
