/*
 * Checks when the rating prompt appears and what its buttons do, on Robolectric, with a local SMTP
 * server started before and stopped after each test. Each test seeds Settings keys and launches a
 * rater. It moves the main looper clock with advance, finds dialogs by a view they contain, and
 * clicks buttons by view id. Together the tests show that the dialog comes 180 s after launch once
 * 600 s of stored work time are reached, that onStop saves the elapsed work time, and which
 * buttons set skipRating or reset the counters.
 */
package com.sybevia.earth101;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import javax.mail.internet.MimeMessage;

/** The rate dialog, its buttons and the feedback mail (to GreenMail on port 25). */
@RunWith(RobolectricTestRunner.class)
public class AppRaterTest {
    private GreenMail mail;

    @Before
    public void startMailServer() {
        // A new server for each test, so getReceivedMessages holds only that test's mail.
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    @After
    public void stopMailServer() {
        mail.stop();
    }

    /** The showing dialog that holds the view, or null. */
    private static Dialog showing(int viewId) {
        Dialog found = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // The last showing match wins when several dialogs contain the view.
            if (dialog.isShowing() && dialog.findViewById(viewId) != null) found = dialog;
        }
        return found;
    }

    private static void advance(long seconds) {
        // Moves the main looper's clock ahead and runs every task that falls due, so a delayed
        // dialog appears without waiting in real time.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private static void click(Dialog dialog, int viewId) {
        dialog.findViewById(viewId).performClick();
        // Runs whatever the click posted to the main looper before the test checks the outcome.
        ShadowLooper.idleMainLooper();
    }

    /** A rater launched on a plain activity with the given stored work time; its dialog is due 180 s later. */
    private static AppRater launch(Activity activity, long workMillis) {
        Settings.putLong("appWorkTime", workMillis);
        AppRater rater = new DefaultAppRater();
        rater.onStart();
        rater.onLaunch(activity);
        return rater;
    }

    private static Dialog rateDialogAfterDelay() {
        // 181 s is one second past the 180 s delay.
        advance(181);
        Dialog dialog = showing(R.id.rateDialogButton1);
        assertNotNull("rate dialog", dialog);
        return dialog;
    }

    @Test
    public void rateDialogInAppLeadsToFeedbackMail() throws Exception {
        // 600000 ms is 600 s of work, which already reaches the threshold, so the launch inside
        // startMain schedules the dialog.
        Settings.putLong("appWorkTime", 600_000);
        MainActivity activity = EarthTestSupport.startMain().get();

        // 178 s is still short of the 180 s delay, so no dialog yet.
        advance(178);
        assertNull(showing(R.id.rateDialogButton1));
        Dialog rate = rateDialogAfterDelay();
        click(rate, R.id.rateDialogButton2);
        assertFalse(rate.isShowing());
        Dialog feedback = showing(R.id.feedbackDialogSendButton);
        ((EditText) feedback.findViewById(R.id.feedbackDialogText)).setText("Lovely globe");
        click(feedback, R.id.feedbackDialogSendButton);

        assertTrue(mail.waitForIncomingEmail(10_000, 1));
        MimeMessage message = mail.getReceivedMessages()[0];
        assertEquals("Earth 3D - World Atlas feedback", message.getSubject());
        String body = GreenMailUtil.getBody(message);
        assertTrue(body, body.startsWith("Lovely globe"));
        assertTrue(body, body.contains("App: " + activity.getString(R.string.app_name) + " 1.0 (1)"));
        assertTrue(body, body.contains("Device: "));
        // Sending feedback also stops any further prompts.
        assertTrue(Settings.getBoolean("skipRating", false));
    }

    @Test
    public void workTimeBelowIntervalIsRecheckedUntilReached() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 590 s of work is below the threshold, so 900 s pass with no dialog while the rater keeps
        // rechecking.
        launch(activity, 590_000);
        advance(900);
        assertNull(showing(R.id.rateDialogButton1));

        // Ten more seconds of work since the launch: the next recheck finds 600 s and waits 180 s.
        Settings.putLong("appLastLaunchTime", System.currentTimeMillis() - 10_000);
        advance(11);
        // 11 s reach the next recheck; 168 s more stay short of the 180 s wait that recheck
        // started.
        advance(168);
        assertNull(showing(R.id.rateDialogButton1));
        rateDialogAfterDelay();
        assertTrue(Settings.getBoolean("rateDialogShown", false));
    }

    @Test
    public void stopSavesWorkTimeAndCancelsTheDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppRater rater = launch(activity, 600_000);
        // Backdating the launch by 50 s makes onStop add about 50000 ms to the stored 600000,
        // hence the 650000 to 655000 window that allows a few seconds of real run time.
        Settings.putLong("appLastLaunchTime", System.currentTimeMillis() - 50_000);
        rater.onStop();
        // Even 600 s later no dialog shows, because onStop cancelled the pending one.
        advance(600);
        assertNull(showing(R.id.rateDialogButton1));
        long saved = Settings.getLong("appWorkTime", 0);
        assertTrue(String.valueOf(saved), saved >= 650_000 && saved < 655_000);
    }

    @Test
    public void rateNowOpensStoreAndNeverEndsPrompts() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        launch(activity, 600_000);
        click(rateDialogAfterDelay(), R.id.rateDialogButton1);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.sybevia.earth101", store.getDataString());
        assertTrue(Settings.getBoolean("skipRating", false));

        // Cleared by hand so the next launch can show the dialog again and button 4 can be tested.
        Settings.putBoolean("skipRating", false);
        launch(activity, 600_000);
        Dialog rate = rateDialogAfterDelay();
        click(rate, R.id.rateDialogButton4);
        assertFalse(rate.isShowing());
        // After button 4, even ten times the threshold, 6000 s of work, brings no dialog within
        // 1000 s.
        launch(activity, 6_000_000);
        advance(1000);
        assertNull(showing(R.id.rateDialogButton1));
    }

    @Test
    public void laterResetsCountersAndWorkTimeStillRulesAfterShown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        launch(activity, 600_000);
        Dialog rate = rateDialogAfterDelay();
        click(rate, R.id.rateDialogButton3);
        assertFalse(rate.isShowing());
        // Button 3 zeroes work time and launch count and leaves skipRating false, so prompts can
        // return later.
        assertEquals(0, Settings.getLong("appWorkTime", -1));
        assertEquals(0, Settings.getLong("appLaunchesCounter", -1));
        assertFalse(Settings.getBoolean("skipRating", true));

        // Many launches over many days do not bring it back: only 600 s of work do, shown or not.
        Settings.putLong("appLaunchesCounter", 50);
        // 30 days in milliseconds is 2592000000, past the int range, so the 30L literal keeps the
        // product in long.
        Settings.putLong("appFirstLaunchTime", System.currentTimeMillis() - 30L * 24 * 3600 * 1000);
        // With zero work time, 50 launches over 30 days still bring no dialog.
        launch(activity, 0);
        advance(900);
        assertNull(showing(R.id.rateDialogButton1));
        launch(activity, 600_000);
        rateDialogAfterDelay();
    }

    @Test
    public void emptyFeedbackSendsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        launch(activity, 600_000);
        click(rateDialogAfterDelay(), R.id.rateDialogButton2);
        Dialog feedback = showing(R.id.feedbackDialogSendButton);
        click(feedback, R.id.feedbackDialogSendButton);
        assertFalse(feedback.isShowing());
        // No message arrives within 2 s, so empty text is not mailed, yet the dialog closes and
        // prompts stop.
        assertFalse(mail.waitForIncomingEmail(2_000, 1));
        assertTrue(Settings.getBoolean("skipRating", false));
    }
}
