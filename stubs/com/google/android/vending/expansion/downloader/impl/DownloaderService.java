package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Stand-in for the APK-expansion downloader service (the library is not served by any
 * registry), written from the app's callers. Before it may fetch the file's address it needs
 * the Play licence answer; the licence server is not rebuilt, and its stand-in always refuses,
 * so every start ends in STATE_FAILED_UNLICENSED. Pause and resume arrive as intent actions;
 * each state goes to the one client that the app registers.
 */
public abstract class DownloaderService extends Service {
    public static final String ACTION_PAUSE = "com.google.android.vending.expansion.downloader.PAUSE";
    public static final String ACTION_RESUME = "com.google.android.vending.expansion.downloader.RESUME";
    public static final String ACTION_RESUME_OVER_CELLULAR = "com.google.android.vending.expansion.downloader.RESUME_OVER_CELLULAR";

    /**
     * The library reaches clients through Messenger-based marshallers; this static single-client
     * hook has no counterpart there.
     */
    public interface Client {
        void onStateChanged(int state);
    }

    private static Client client;

    public static void setClient(Client newClient) {
        client = newClient;
    }

    /** The publisher's public key, used to check the licence answer. */
    public abstract String getPublicKey();

    /** The salt for the licence answer's cache. */
    public abstract byte[] getSALT();

    /** The class name of the receiver that the download's retry alarm wakes. */
    public abstract String getAlarmReceiverClassName();

    @Override
    public IBinder onBind(Intent intent) {
        // Returns no binder, unlike the library, which binds clients through a Messenger.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_PAUSE.equals(intent.getAction())) {
            report(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
            return START_NOT_STICKY;
        }
        report(IDownloaderClient.STATE_IDLE);
        report(IDownloaderClient.STATE_FETCHING_URL);
        if (!isLicensed()) {
            report(IDownloaderClient.STATE_FAILED_UNLICENSED);
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    /** The licence server's stand-in: it never grants a licence. */
    private boolean isLicensed() {
        return false;
    }

    private static void report(int state) {
        if (client != null) client.onStateChanged(state);
    }
}
