package com.google.android.vending.expansion.downloader;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: the download states.
 */
public interface IDownloaderClient {
    /**
     * Lacks the library's callback methods and many of its states.
     */
    int STATE_IDLE = 1;
    int STATE_FETCHING_URL = 2;
    int STATE_CONNECTING = 3;
    int STATE_DOWNLOADING = 4;
    int STATE_COMPLETED = 5;
    int STATE_PAUSED_BY_REQUEST = 7;
    int STATE_PAUSED_NEED_CELLULAR_PERMISSION = 9;
    int STATE_FAILED_UNLICENSED = 15;
    int STATE_FAILED = 19;
}
