package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import com.sybevia.earth101.R;

import java.io.File;

/**
 * Stand-in for the APK-expansion downloader library (not served by any registry), written from
 * the app's callers: the texts of the download states and where the expansion file lives.
 */
public class Helpers {
    /** The string resource that describes a download state. */
    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE: return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL: return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING: return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING: return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED: return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST: return R.string.state_paused_by_request;
            case 8:
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION: return R.string.state_paused_need_cellular;
            case IDownloaderClient.STATE_FAILED_UNLICENSED: return R.string.state_failed_unlicensed;
            // Every other state falls here, including the network and storage states; the library
            // gives most of them their own texts and unmatched ones state_unknown.
            default: return R.string.state_failed;
        }
    }

    /** The main expansion file: main.<versionCode>.<package>.obb in Android/obb/<package> on the shared storage. */
    public static File expansionFile(Context ctx) throws PackageManager.NameNotFoundException {
        int versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0).versionCode;
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + ctx.getPackageName());
        return new File(obbDir, "main." + versionCode + "." + ctx.getPackageName() + ".obb");
    }
}
