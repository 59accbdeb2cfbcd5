/*
 * Shared setup for the Robolectric tests. It clears process-wide singletons that would outlive
 * each test's new application, creates an empty expansion file at the path the application
 * reports, and switches Wi-Fi on or off with both the connectivity state and the broadcast. It
 * also starts MainActivity with a real Surface. Waiting pumps the main looper while sleeping in
 * real time, so the separate render thread can advance and its posts back to the UI get handled.
 * startMain performs the steps in the order they are needed: singletons, then the file, then the
 * activity, then the surface.
 */
package com.sybevia.earth101;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Surface;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Plays the device's part for tests and the launcher: the expansion file that Play would have
 * placed, and the display surface, which Robolectric's SurfaceView never hands out.
 */
final class EarthTestSupport {
    private EarthTestSupport() {
    }

    /**
     * Only the file's existence matters, so it is left empty; createNewFile leaves an existing
     * file as it is, so a second call changes nothing.
     */
    static void placeExpansionFile() throws Exception {
        File obb = new File(((EarthApplication) RuntimeEnvironment.getApplication()).getExpansionFilePath());
        obb.getParentFile().mkdirs();
        obb.createNewFile();
    }

    /**
     * Robolectric makes a new application for every test, while AppThread lives for the process:
     * the old render thread is left idle without a surface and the next getInstance() builds a
     * new one on the new application. So do the other singletons, PicturesProvider with its Wi-Fi
     * receiver among them.
     */
    static void resetSingletons() throws Exception {
        // The private static "instance" field is read by reflection. The old thread is detached
        // from its activity and given a null surface before the field is cleared, so it holds
        // neither the previous test's activity nor a surface.
        Field field = AppThread.class.getDeclaredField("instance");
        field.setAccessible(true);
        AppThread old = (AppThread) field.get(null);
        if (old != null) {
            old.setCurrentActivity(null);
            old.surfaceChanged(null, 0);
            field.set(null, null);
        }
        // A class without an "instance" field is skipped instead of failing the setup, and each
        // field found is cleared so the next getInstance() builds a fresh object.
        for (Class<?> c : Arrays.asList(BillingManager.class, ActionRecorder.class, AnalyticsTracker.class, PicturesProvider.class)) {
            try {
                Field f = c.getDeclaredField("instance");
                f.setAccessible(true);
                f.set(null, null);
            } catch (NoSuchFieldException ignored) {
            }
        }
        // firstRunChecked is static, so without this it would carry over from the previous test.
        Settings.firstRunChecked = false;
    }

    /** The device joins or leaves Wi-Fi: its connectivity state and the system's broadcast. */
    static void setWifiConnected(boolean connected) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The Wi-Fi state is set before the broadcast goes out, so anything that asks
        // ConnectivityManager on receiving the broadcast already sees the new state.
        Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(connected
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, connected));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** Opens MainActivity as the launcher does, hands it a surface and waits for the earth. */
    static ActivityController<MainActivity> startMain() throws Exception {
        resetSingletons();
        placeExpansionFile();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppThread.getInstance().surfaceChanged(new Surface(new SurfaceTexture(0)), 1f);
        // The wait for isEarthReady gives up silently after 10 s, then allows 300 ms more for
        // posted UI work. Callers that need the earth assert isEarthReady themselves, as
        // presentFileOpensTheGlobe does.
        long end = System.currentTimeMillis() + 10000;
        while (!AppThread.getInstance().isEarthReady() && System.currentTimeMillis() < end) {
            idle(50);
        }
        idle(300);
        return controller;
    }

    /** Lets real time pass for the render thread while the main looper runs. */
    static void idle(long millis) throws InterruptedException {
        // Each round runs main-looper tasks due within the next 20 ms and then sleeps 20 ms of
        // real time, so work posted from other threads is handled as it arrives. At least one
        // round always runs, even for 0 ms, and the final idle drains whatever is due at that
        // point.
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        ShadowLooper.idleMainLooper();
    }

    static String rendererLog() {
        // The entries are joined with newlines, so endsWith tests the latest entry and contains
        // tests any of them.
        return String.join("\n", AppThread.getInstance().getOgreLogEntries());
    }
}
