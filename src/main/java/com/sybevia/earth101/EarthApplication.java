/*
 * Keeps process-wide state that onCreate sets up: the static instance and start time, the resumed
 * activity (tracked through lifecycle callbacks) and crash reporting with a filter. It is also the
 * download service's Client. Each state from onStateChanged is posted to the main thread, stored,
 * and passed to every registered DownloadStateListener. The pause and resume methods send action
 * intents back to the service. The static getters read fields that onCreate fills, so they must
 * not run before it.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.bugsnag.android.Bugsnag;
import com.bugsnag.android.Configuration;
import com.bugsnag.android.Event;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The application: the app-wide context and current activity, locale facts, crash reports and
 * the expansion-file download, whose states it hands on to the screens that listen.
 */
public class EarthApplication extends Application implements DownloaderService.Client {
    /**
     * Implemented by screens that follow the download. onDownloadStateChanged runs on the main
     * thread, both from onStateChanged and once at registration when a state is already known.
     */
    interface DownloadStateListener {
        void onDownloadStateChanged(int newState);
        void onDownloadProgress(DownloadProgressInfo progress);
    }

    /**
     * Set in onCreate, which the platform runs before any activity or service of the process, so
     * the static getters read it only afterwards.
     */
    private static EarthApplication instance;
    /**
     * Holds the last resumed activity. It is cleared only when that same activity is destroyed, so
     * a paused or stopped activity is still returned here.
     */
    private static Activity currentActivity;
    /**
     * Wall-clock time of onCreate, taken before the crash reporter starts, so the loading time
     * reported later includes its start-up.
     */
    private static long startTime;
    /**
     * Posting through this handler makes download states reach listeners on the main thread,
     * whatever thread the service calls from.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<DownloadStateListener> downloadStateListeners = new ArrayList<>();
    /**
     * The last state from the service. It stays 0 until the first call, and
     * addDownloadStateListener replays it only when it is not 0.
     */
    private int downloadState = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        startTime = System.currentTimeMillis();
        Configuration config = Configuration.load(this);
        // The filter is attached before the reporter starts, so errors from start-up onward pass
        // through it.
        config.addOnError(new CrashReportFilter(this));
        Bugsnag.start(this, config);
        // Hands this object to DownloaderService as its Client; onStateChanged is the only entry
        // point for download states.
        DownloaderService.setClient(this);
        // Only resume and destroy matter here: together they keep currentActivity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { currentActivity = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) {
                // The identity check keeps a newer activity that resumed before the old one was
                // destroyed. For example, if A starts B, B resumes, and then A is destroyed,
                // currentActivity stays B.
                if (currentActivity == activity) currentActivity = null;
            }
        });
    }

    static EarthApplication getInstance() {
        return instance;
    }

    static Context getAppContext() {
        // Dereferences instance, so calling this before onCreate throws a NullPointerException.
        return instance.getApplicationContext();
    }

    static Activity getCurrentActivity() {
        return currentActivity;
    }

    static String getCountry() {
        return Locale.getDefault().getCountry();
    }

    static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * Locales of the subtypes of every enabled input method, such as "uk" or "ru_RU".
     */
    static List<String> getKeyboardLocales() {
        List<String> locales = new ArrayList<>();
        InputMethodManager imm = (InputMethodManager) instance.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Without the input method service the result is an empty list, not null.
        if (imm == null) return locales;
        for (InputMethodInfo method : imm.getEnabledInputMethodList()) {
            // The true argument also includes subtypes the system enabled implicitly.
            for (InputMethodSubtype subtype : imm.getEnabledInputMethodSubtypeList(method, true)) {
                // Duplicates are kept: two input methods with the same locale add it twice.
                locales.add(subtype.getLocale());
            }
        }
        return locales;
    }

    /**
     * Called once the earth is set up: the start-up time goes out once the main thread is free.
     */
    static void reportLoadingTime() {
        // Posting instead of calling directly defers the send until the main thread has worked
        // through what it already had queued; the task receives startTime.
        new Handler(Looper.getMainLooper()).post(new DelayedAppTask(startTime));
    }

    static void recordLoadingTime(long timestamp) {
        // Sends the elapsed milliseconds. With a timestamp of 1000 and a current time of 4500, it
        // sends 3500 under LoadingTime.
        AnalyticsTracker.getInstance().sendTiming("LoadingTime", System.currentTimeMillis() - timestamp);
    }

    /**
     * True once, at the first start after a run that crashed.
     */
    static boolean wasCrashed() {
        boolean crashed = Settings.getBoolean("Crashed", false);
        // Clearing the flag here makes every later call return false, so only the first caller
        // after a crash sees true.
        if (crashed) Settings.putBooleanSync("Crashed", false);
        return crashed;
    }

    /**
     * Adds the renderer's log to the report and records, before the process dies, that this run
     * crashed.
     */
    boolean addCrashLogs(Event event) {
        // The renderer's log entries become a list under the metadata section Renderer, key log.
        event.addMetadata("Renderer", "log", Arrays.asList(AppThread.getInstance().getOgreLogEntries()));
        Settings.putBooleanSync("Crashed", true);
        return true;
    }

    String getExpansionFilePath() {
        try {
            // MainActivity adds this path as AppThread's resource location. If the package lookup
            // fails, the path is empty.
            return Helpers.expansionFile(this).getPath();
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Starts the download service when the expansion file is missing.
     */
    boolean isDownloadRequired() {
        try {
            // DownloadActivity's intent is passed along with the service class. Any result other
            // than NO_DOWNLOAD_REQUIRED counts as required, and MainActivity then hands over to
            // the download screen.
            return DownloaderClientMarshaller.startDownloadServiceIfRequired(this, new Intent(this, DownloadActivity.class), EarthDownloaderService.class)
                    != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            // A failed package lookup counts as no download needed, so start-up continues with
            // what is on disk.
            return false;
        }
    }

    void addDownloadStateListener(DownloadStateListener listener) {
        downloadStateListeners.add(listener);
        // A screen that starts listening late still learns the state the download is in.
        if (downloadState != 0) listener.onDownloadStateChanged(downloadState);
    }

    void removeDownloadStateListener(DownloadStateListener listener) {
        downloadStateListeners.remove(listener);
    }

    void pauseDownload() {
        sendToDownloadService(DownloaderService.ACTION_PAUSE);
    }

    void resumeDownload() {
        sendToDownloadService(DownloaderService.ACTION_RESUME);
    }

    void resumeOverCellular() {
        sendToDownloadService(DownloaderService.ACTION_RESUME_OVER_CELLULAR);
    }

    private void sendToDownloadService(String action) {
        // startService delivers the action to EarthDownloaderService as an intent, and starts the
        // service first if it is not running.
        startService(new Intent(this, EarthDownloaderService.class).setAction(action));
    }

    @Override
    public void onStateChanged(final int state) {
        // The service may call from any thread. Posting keeps downloadState and the listener list
        // on the main thread only.
        handler.post(new Runnable() {
            @Override
            public void run() {
                downloadState = state;
                // Iterating over a copy lets a listener remove itself, or add another, during its
                // callback.
                for (DownloadStateListener listener : new ArrayList<>(downloadStateListeners)) {
                    listener.onDownloadStateChanged(state);
                }
            }
        });
    }
}
