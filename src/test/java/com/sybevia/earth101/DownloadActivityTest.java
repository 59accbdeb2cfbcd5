/*
 * Drives the expansion-file download screen under Robolectric. With no expansion file,
 * MainActivity starts DownloadActivity and finishes, and both of them ask for
 * EarthDownloaderService. The tests run those service starts themselves through runNextService, so
 * the service's reports reach the screen on the main looper. The tests then check which of the
 * download view, progress bar, pause button and cellular view each downloader state shows, and how
 * pause and resume become service actions. They also check how byte counts too large for an int
 * fit the progress bar, and that with the file present the globe starts instead and the renderer
 * gets the file's path.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.impl.DownloaderService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The expansion-file download screen and the downloader stand-in behind it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DownloadActivityTest {
    /**
     * The shadow of this application records every started service and activity, so all the
     * helpers read from one shared queue for the test.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Plays the system's part: runs the next service start the app asked for; returns its action. */
    private String runNextService() {
        // getNextStartedService removes the oldest recorded start, so two calls run two starts in
        // the order they were requested. It returns null when nothing is queued, and the next line
        // would then throw a NullPointerException rather than fail an assertion.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(EarthDownloaderService.class.getName(), intent.getComponent().getClassName());
        // Robolectric never runs a started service by itself, so the service is built, created and
        // given its intent through startCommand. Idling the main looper afterwards delivers what
        // the service posted back to the screen, which is why state text is only read after this
        // helper returns.
        Robolectric.buildService(EarthDownloaderService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return intent.getAction();
    }

    /**
     * The screen is built from the very intent MainActivity sent, so it sees whatever MainActivity
     * put in it; the finishing check proves MainActivity handed over rather than staying open.
     */
    private DownloadActivity openDownloadScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        return Robolectric.buildActivity(DownloadActivity.class, next).setup().get();
    }

    private static int visibility(DownloadActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static String text(DownloadActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void missingFileOpensDownloadScreenThatEndsUnlicensed() {
        // Right after setup both service starts are queued but neither has run, so the screen
        // still shows the download view in its initial state.
        DownloadActivity activity = openDownloadScreen();
        assertEquals(View.VISIBLE, visibility(activity, R.id.downloadView));
        // MainActivity and the screen each asked for the service.
        runNextService();
        runNextService();
        // A null here proves there were exactly two requests and that running them queued no
        // further start.
        assertNull(shadowOf(app).getNextStartedService());
        // The service run here ends in the unlicensed failure; the screen then hides the bar and
        // the pause button but keeps the download view so the message stays readable.
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(activity, R.id.downloadStateText));
        assertEquals(View.GONE, visibility(activity, R.id.downloadProgressBar));
        assertEquals(View.GONE, visibility(activity, R.id.downloadPauseButton));
        assertEquals(View.VISIBLE, visibility(activity, R.id.downloadView));
    }

    @Test
    public void pauseAndResumeFlipTheLabelAndReachTheService() {
        DownloadActivity activity = openDownloadScreen();
        // Clearing the queue leaves the screen still thinking the download is under way, so the
        // button starts in its pause form, and every start queued afterwards comes from the clicks
        // alone.
        shadowOf(app).clearStartedServices();     // left unrun: the download is still under way
        Button pause = activity.findViewById(R.id.downloadPauseButton);
        assertEquals(app.getString(R.string.pause_download), pause.getText().toString());

        // The label flips as soon as the button is clicked, before the service answers; the
        // paused-by-request report that follows keeps the resume label.
        pause.performClick();
        assertEquals(app.getString(R.string.resume_download), pause.getText().toString());
        assertEquals(DownloaderService.ACTION_PAUSE, runNextService());
        assertEquals(app.getString(R.string.state_paused_by_request), text(activity, R.id.downloadStateText));
        assertEquals(app.getString(R.string.resume_download), pause.getText().toString());

        pause.performClick();
        assertEquals(app.getString(R.string.pause_download), pause.getText().toString());
        // Resuming starts the same run again, and it again ends in the unlicensed failure.
        assertEquals(DownloaderService.ACTION_RESUME, runNextService());
        assertEquals(app.getString(R.string.state_failed_unlicensed), text(activity, R.id.downloadStateText));
    }

    @Test
    public void statesChooseProgressBarAndCellularView() {
        DownloadActivity activity = openDownloadScreen();
        shadowOf(app).clearStartedServices();
        ProgressBar bar = activity.findViewById(R.id.downloadProgressBar);

        // Connecting has no byte counts yet, so the bar spins as indeterminate; downloading turns
        // it into a determinate bar that onDownloadProgress fills.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_CONNECTING);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertTrue(bar.isIndeterminate());
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertFalse(bar.isIndeterminate());
        // A pause reported by the service sets the button to resume with no click, because the
        // label follows the state and not only the button.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_BY_REQUEST);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(app.getString(R.string.resume_download), text(activity, R.id.downloadPauseButton));
        // A failure hides the bar but keeps the download view visible.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_FAILED);
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, visibility(activity, R.id.downloadView));

        // Needing cellular swaps in the cellular view; its button brings the download view back.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        assertEquals(View.GONE, visibility(activity, R.id.downloadView));
        assertEquals(View.VISIBLE, visibility(activity, R.id.cellularView));
        assertEquals(View.GONE, bar.getVisibility());
        // The resume button both brings the download view back and queues
        // ACTION_RESUME_OVER_CELLULAR, which is read straight from the queue without running the
        // service.
        activity.findViewById(R.id.cellularResumeButton).performClick();
        assertEquals(View.VISIBLE, visibility(activity, R.id.downloadView));
        assertEquals(View.GONE, visibility(activity, R.id.cellularView));
        assertEquals(DownloaderService.ACTION_RESUME_OVER_CELLULAR, shadowOf(app).getNextStartedService().getAction());
        // Any other state leaves the cellular view.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        assertEquals(View.VISIBLE, visibility(activity, R.id.downloadView));
        assertEquals(View.GONE, visibility(activity, R.id.cellularView));

        // Completed: nothing left to show.
        activity.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(View.GONE, visibility(activity, R.id.downloadView));
        assertEquals(View.GONE, visibility(activity, R.id.cellularView));
    }

    @Test
    public void progressIsScaledDownBy256() {
        DownloadActivity activity = openDownloadScreen();
        ProgressBar bar = activity.findViewById(R.id.downloadProgressBar);
        activity.onDownloadStateChanged(IDownloaderClient.STATE_DOWNLOADING);
        DownloadProgressInfo progress = new DownloadProgressInfo();
        // Worked example: 6 << 30 is 6,442,450,944 bytes, above Integer.MAX_VALUE (2,147,483,647).
        // Shifting right by 8 gives 6 << 22 = 25,165,824 for the maximum and 3 << 22 for the
        // progress, so both fit in an int and the bar is half full.
        progress.mOverallTotal = 6L << 30;          // 6 GiB: more than an int holds
        progress.mOverallProgress = 3L << 30;
        activity.onDownloadProgress(progress);
        assertEquals(6 << 22, bar.getMax());
        assertEquals(3 << 22, bar.getProgress());
    }

    @Test
    public void presentFileOpensTheGlobe() throws Exception {
        // startMain resets the singletons and places the expansion file before building
        // MainActivity, so no download screen and no service are requested and MainActivity stays
        // open.
        MainActivity main = EarthTestSupport.startMain().get();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertFalse(main.isFinishing());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(AppThread.getInstance().isEarthReady());
        String obb = ((EarthApplication) app).getExpansionFilePath();
        // The renderer log shows the expansion file's own path passed to
        // addResourceLocationNative.
        assertTrue(EarthTestSupport.rendererLog().contains("addResourceLocationNative " + obb));
    }
}
