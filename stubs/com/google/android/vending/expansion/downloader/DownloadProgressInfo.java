package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: the progress of the expansion-file download, in bytes.
 */
public class DownloadProgressInfo {
    /**
     * Lacks the library's speed and time-remaining fields.
     */
    public long mOverallTotal;
    public long mOverallProgress;
}
