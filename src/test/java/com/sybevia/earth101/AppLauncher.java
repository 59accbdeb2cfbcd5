/*
 * Runs the real app inside a JVM test to watch it start. main runs the single test through
 * JUnitCore and turns its outcome into an exit code. launch sets up the simulated device, builds
 * the launcher activity through its lifecycle, and drives the looper for a while. It then reports
 * renderer state, prints the view tree with dump and saves a picture of it with capture.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the app the way a launcher would, on Robolectric (no device, no display):
 * resolves the LAUNCHER activity from the manifest, creates/starts/resumes it, runs its main looper
 * for -Dapp.seconds (default 2), prints the view tree and writes target/screenshots/launch.png.
 *
 *   mvn test -Dtest=AppLauncher        (build + launch; not run by a plain "mvn test")
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {

    /**
     * Lets the launch run outside a test runner: each failure and its trace go to stderr, and the
     * exit code is 1 when the test failed.
     */
    public static void main(String[] args) {
        Result r = JUnitCore.runClasses(AppLauncher.class);
        r.getFailures().forEach(f -> { System.err.println(f); System.err.println(f.getTrace()); });
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void launch() throws Exception {
        // The qualifiers choose the simulated screen; -Dapp.qualifiers replaces the default size,
        // orientation and density.
        RuntimeEnvironment.setQualifiers(System.getProperty("app.qualifiers", "w411dp-h891dp-port-xhdpi"));
        // getLaunchIntentForPackage returns null when no activity is marked as the launcher, and
        // the getComponent call below then fails.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        System.out.println("AppLauncher: launch intent " + launch);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // The device's part: the expansion file that Play places (-Dapp.expansion=false leaves it
        // out, and the app opens its download screen) and the display surface.
        if (Boolean.parseBoolean(System.getProperty("app.expansion", "true"))) EarthTestSupport.placeExpansionFile();
        // setup() takes the activity through create, start and resume, and try-with-resources
        // closes the controller once the block ends.
        try (ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, launch).setup()) {
            // Only a MainActivity that did not finish during setup is given a Surface on an
            // offscreen SurfaceTexture, so the renderer has a surface to draw to.
            if (c.get() instanceof MainActivity && !c.get().isFinishing()) {
                AppThread.getInstance().surfaceChanged(new android.view.Surface(new android.graphics.SurfaceTexture(0)), 1f);
            }
            long seconds = Long.getLong("app.seconds", 2);
            long end = System.currentTimeMillis() + seconds * 1000;
            // Each pass runs up to 100 ms of queued main-looper work and then sleeps 100 ms of
            // real time, so background threads can progress.
            while (System.currentTimeMillis() < end) {          // let the app run: main looper + real time
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            // Renderer state is queried only when the launched activity is MainActivity.
            if (c.get() instanceof MainActivity) {
                AppThread at = AppThread.getInstance();
                System.out.println("AppLauncher: earth ready " + at.isEarthReady() + ", mode " + at.getCurrentModeID() + ", map " + at.getCurrentMapID());
                for (String line : at.getOgreLogEntries()) System.out.println("AppLauncher: renderer log: " + line);
            }
            View decor = c.get().getWindow().getDecorView();
            dump(decor, "");
            File png = capture(decor, new File("target/screenshots/launch.png"));
            System.out.println("AppLauncher: screenshot " + png.getAbsolutePath());
        }
    }

    /** Draws the view (native graphics) into a bitmap and saves it as PNG. */
    private static File capture(View view, File file) throws Exception {
        // An unlaid view has zero size and createBitmap would throw, so the view is first measured
        // and laid out to the display size.
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            android.util.DisplayMetrics dm = view.getResources().getDisplayMetrics();
            view.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // mkdirs creates target/screenshots when it is missing. The quality value 100 does not
        // matter for lossless PNG.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void dump(View v, String indent) {
        String id = "";
        // Views without an id print no id part.
        if (v.getId() != View.NO_ID) {
            try {
                id = " #" + v.getResources().getResourceEntryName(v.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = " #" + v.getId();                           // an id set in code
            }
        }
        System.out.println("AppLauncher: " + indent + v.getClass().getSimpleName() + id
                + " " + v.getWidth() + "x" + v.getHeight() + (v.getVisibility() == View.VISIBLE ? "" : " (hidden)"));
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
