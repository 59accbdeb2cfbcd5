/*
 * Decides when to show a rate-the-app prompt and handles the user's answer, with all counters kept
 * through Settings so they outlast the process. The host calls onStart, then onLaunch with its
 * activity, and onStop when that activity stops. onLaunch stamps the launch time and calls
 * scheduleRateDialog, which either posts a ShowRateDialogTask or a RecheckTask on a main-thread
 * Handler. Buttons in the dialog either open the store, stop future prompts, or open a feedback
 * form that emails the text. Dismissal then resets the counters and restarts scheduling unless
 * prompts were turned off. Nested static listeners reach the private instance methods through the
 * public static handle* forwarders.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/**
 * Subclasses supply only openAppStore; every other step of the prompt flow lives here.
 */
abstract class AppRater {
    /**
     * Created lazily by getInstance on its first call and reused after that.
     */
    private static AppRater instance;
    /**
     * In-memory launch timestamp in milliseconds, set by onStart and onLaunch; scheduleRateDialog
     * measures the three-minute wait from it.
     */
    private long lastLaunchTime;
    /**
     * Bound to the main looper, so posted tasks can create and show dialogs; it is cleared before
     * each show task is posted and again in onStop.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * True while the rate dialog is on screen, so scheduleRateDialog does not queue a second one;
     * the dismiss handler sets it back to false.
     */
    private boolean rateDialogShowing = false;

    protected AppRater() {
    }

    static AppRater getInstance() {
        if(instance == null) {
            instance = new DefaultAppRater();
        }
        return instance;
    }

    /**
     * True until showRateDialog first stores rateDialogShown, so the thresholds below are 5 days
     * and 3 launches before the first prompt and 7 and 5 after it.
     */
    private boolean isRateDialogPending() {
        return !Settings.getBoolean("rateDialogShown", false);
    }

    private long getDaysRequired() {
        return isRateDialogPending() ? 5 : 7;
    }

    private long getLaunchesRequired() {
        return isRateDialogPending() ? 3 : 5;
    }

    /**
     * Evaluates to 1 * 10 * 60 = 600 seconds in both cases, so the work-time check in
     * shouldShowRateDialog needs ten minutes of accumulated use.
     */
    private long getCheckIntervalSeconds() {
        return (isRateDialogPending() ? 1 : 1) * 10 * 60;
    }

    /**
     * Adds stored appWorkTime to the time elapsed since appLastLaunchTime, in milliseconds; for
     * example 420000 saved plus 90000 tracked gives 510000, logged as 510 (420 + 90).
     */
    private long getTotalWorkTime() {
        long savedWorkTime = Settings.getLong("appWorkTime", 0);
        long trackedWorkTime = getTimeSinceLastLaunch();
        long totalWorkTime = savedWorkTime + trackedWorkTime;
        Log.d("AppRater", "Total working time: " + totalWorkTime / 1000 + " (" + savedWorkTime/ 1000 + " + " + trackedWorkTime / 1000 + ")");
        return totalWorkTime;
    }

    private long getTimeSinceLastLaunch() {
        long currentTime = System.currentTimeMillis();
        // With no stored launch time the default is now, so the tracked part is 0 instead of the
        // whole epoch.
        long lastLaunchTime = Settings.getLong("appLastLaunchTime", currentTime);
        return currentTime - lastLaunchTime;
    }

    /**
     * A stored skipRating flag wins over every counter; otherwise the result comes from either
     * accumulated work time or days and launches, chosen by whether the check interval is
     * positive.
     */
    private boolean shouldShowRateDialog() {
        boolean showDialog;
        boolean skipRating = Settings.getBoolean("skipRating", false);
        if (skipRating) {
            return false;
        }

        long checkInterval = getCheckIntervalSeconds();
        if(checkInterval > 0) {
            long totalWorkTime = getTotalWorkTime() / 1000;
            // Compares whole seconds: 599.9 seconds of work truncates to 599 and fails, while 600
            // passes.
            showDialog = totalWorkTime >= checkInterval;
        } else {
            // by days-launches
            Log.d("AppRater", "Using days and launches.");

            long numberOfLaunches = Settings.getLong("appLaunchesCounter", 0);

            long currentTime = System.currentTimeMillis();
            long firstLaunchTime = Settings.getLong("appFirstLaunchTime", currentTime);
            long diff = (currentTime - firstLaunchTime);
            // Integer division gives whole days, so 5.9 days since first launch counts as 5.
            long daysSinceFirstLaunch = diff / 24 / 3600 / 1000;

            long minLaunches = getLaunchesRequired();
            long remindInterval = getDaysRequired();
            Log.d("AppRater", String.format(Locale.US, "Number of launches: %d (%d), days since first run: %d (%d)", numberOfLaunches, minLaunches, daysSinceFirstLaunch, remindInterval));

            // Both comparisons are strict, so with 3 required launches the fourth launch is the
            // first that can qualify, and likewise days must exceed the threshold.
            showDialog = numberOfLaunches > minLaunches && daysSinceFirstLaunch > remindInterval;
        }

        Log.d("AppRater", "Should show rate dialog: " + showDialog);
        return showDialog;
    }

    /**
     * Restarts every measure from now, so after a dismissal the next prompt needs a full new
     * interval of use.
     */
    private void resetCounters() {
        Settings.putLong("appWorkTime", 0);
        Settings.putLong("appLaunchesCounter", 0);
        long currentTime = System.currentTimeMillis();
        Settings.putLong("appFirstLaunchTime", currentTime);
        Settings.putLong("appLastLaunchTime", currentTime);
    }

    protected abstract void openAppStore(Activity activity);

    private static void sendEmail(final Message msg) {
        try {
            Transport.send(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a message from and to the same support address, appending the device summary to the
     * user's text, and hands sending to AsyncTask.execute so the network call stays off the UI
     * thread.
     */
    private void sendFeedbackEmail(String message, Context context) {
        String smtpUser = "support@vendor.example";

        String mailSubject = "Earth 3D - World Atlas feedback";
        String mailBody = message + buildDeviceInfo(context);

        // Get a mail session
        Properties props = new Properties();
        props.put("mail.smtp.user", smtpUser);
        props.put("mail.smtp.starttls.enable", "false");
        props.put("mail.debug", "false");
        props.put("mail.smtp.auth", "false");
        props.put("mail.smtp.host", "mail.vendor.example");
        props.put("mail.smtp.port", "25");

        Session session = Session.getInstance(props);
        MimeMessage msg = new MimeMessage(session);

        try {
            msg.setFrom(new InternetAddress(smtpUser));
            msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(smtpUser));
            msg.setSubject(mailSubject);
            msg.setText(mailBody);
        } catch (Exception e) {
            e.printStackTrace();
        }

        AsyncTask.execute(new MailSendRunnable(msg));
    }

    /**
     * Produces a block such as a dashed separator, then "App: <name> 2.1 (21)" and a device line
     * with brand, model and Android release, each ending in CRLF; appInfo stays empty when the
     * package lookup fails.
     */
    private String buildDeviceInfo(Context context) {
        String appInfo = "";
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String application = context.getResources().getString(R.string.app_name);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            appInfo = String.format(Locale.US, "App: %s %s (%d)", application, version, verCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String deviceInfo =
                "Device: " + Build.BRAND + " " + Build.MODEL + " (" + "Android" + " " + Build.VERSION.RELEASE + ")";
        return String.format(Locale.US, "\r\n-----------------------\r\n%s\r\n%s\r\n", appInfo, deviceInfo);
    }

    private void disableRatingPrompt() {
        Settings.putBoolean("skipRating", true);
    }

    /**
     * Entry point for both launches and recheck timers; it returns early when prompts are disabled
     * or the dialog is already visible.
     */
    private void scheduleRateDialog(final Activity activity) {
        if(Settings.getBoolean("skipRating", false)) {
            Log.d("AppRater", "Skip rating is set.");
            return; // never show again
        }
        if(rateDialogShowing) {
            Log.d("AppRater", "Rate dialog's already shown.");
            return;
        }

        if(shouldShowRateDialog()) {
            // set up runnable on the UI thread after 3 minutes
            long currentTime = System.currentTimeMillis();
            long sinceLastLaunch = currentTime - lastLaunchTime;
            // Counts the remaining part of 180 seconds since launch: 50 seconds after launch gives
            // 130, and 200 seconds after gives -20, clamped to 0 so the dialog shows right away.
            long delay = 180 - sinceLastLaunch / 1000;
            if(delay < 0) delay = 0;

            Log.d("AppRater", "Going to show rate dialog after " + delay + " seconds.");

            // Drops any pending recheck or show task first, so only one show task is queued.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new ShowRateDialogTask(this, activity), delay * 1000);
        } else {
            // Conditions not met yet: check again later
            long checkInterval = getCheckIntervalSeconds();
            if(checkInterval > 0) {
                // Waits for the work time still missing, with at least one second: 450000 ms
                // worked against 600000 gives 150000 ms, while 700000 ms worked gives the 1000 ms
                // floor.
                long delay = Math.max(checkInterval * 1000 - getTotalWorkTime(), 1000);
                Log.d("AppRater", "Won't show rate dialog this time, will check again after " + (delay / 1000) + " seconds.");
                handler.postDelayed(new RecheckTask(this, activity), delay);
            }
        }
    }

    /**
     * Stores rateDialogShown before showing, which switches the thresholds to their longer values
     * for every later check.
     */
    private void showRateDialog(final Activity activity) {
        Settings.putBoolean("rateDialogShown", true);

        final Dialog dialog = new Dialog(activity, R.style.RateDialog);
        dialog.setContentView(R.layout.dialog_rate_app);
        dialog.findViewById(R.id.rateDialogButton3).setOnClickListener(new RateNoThanksClickListener(dialog));
        dialog.findViewById(R.id.rateDialogButton1).setOnClickListener(new RateNowClickListener(this, activity, dialog));
        dialog.findViewById(R.id.rateDialogButton4).setOnClickListener(new RateNeverClickListener(this, dialog));
        dialog.findViewById(R.id.rateDialogButton2).setOnClickListener(new RateFeedbackClickListener(this, activity, dialog));
        // Every way the dialog closes, whether a button or a tap outside, goes through this
        // listener, which resets counters and reschedules.
        dialog.setOnDismissListener(new RateDialogDismissListener(this, activity));
        dialog.setCanceledOnTouchOutside(true);
        rateDialogShowing = true;
        dialog.show();
    }

    /**
     * The cancel button only closes this form, so prompting stays enabled; the send button
     * disables it.
     */
    private void showFeedbackDialog(final Activity activity) {
        final Dialog dialog = new Dialog(activity, R.style.FeedbackDialog);
        dialog.setContentView(R.layout.dialog_send_feedback);
        View cancel = dialog.findViewById(R.id.feedbackDialogCancelButton);
        cancel.setOnClickListener(new DismissClickListener(dialog));
        dialog.findViewById(R.id.feedbackDialogSendButton).setOnClickListener(new ButtonClickListener(this, dialog, activity));
        dialog.show();
    }

    /**
     * Saves the accumulated work time and cancels pending tasks, so no dialog is built for a
     * stopped activity; the next onLaunch restarts tracking from a new launch time.
     */
    void onStop() {
        long workTime = getTotalWorkTime();
        Settings.putLong("appWorkTime", workTime);
        handler.removeCallbacksAndMessages(null);
        Log.d("AppRater", "Activity stopped, won't show rate dialog.");
    }

    /**
     * A stored first-launch time of 0 marks the very first start; every call also adds one to the
     * launch counter.
     */
    void onStart() {
        boolean first = Settings.getLong("appFirstLaunchTime", 0) == 0;
        if(first) {
            Settings.putLong("appFirstLaunchTime", System.currentTimeMillis());
        }
        Settings.putLong("appLaunchesCounter", Settings.getLong("appLaunchesCounter", 0) + 1);

        boolean rateDialogShown = Settings.getBoolean("rateDialogShown", false);
        Log.d("AppRater", "Rating dialog was shown: " + rateDialogShown);

        boolean skipRating = Settings.getBoolean("skipRating", false);
        if (skipRating) {
            Log.d("AppRater", "Rating dialog won't be displayed again.");
        } else {
            DateFormat sp = new SimpleDateFormat("dd.MM.yy H:m:s", Locale.US);

            Log.d("AppRater", "App work time: " + Settings.getLong("appWorkTime", 0) / 1000 + " seconds.");
            Log.d("AppRater", "Number of launches: " + Settings.getLong("appLaunchesCounter", 0));
            Log.d("AppRater", "App first run date: " + sp.format(new Date(Settings.getLong("appFirstLaunchTime", 0))));
            Log.d("AppRater", "App last run date: " + sp.format(new Date(Settings.getLong("appLastLaunchTime", 0))));
        }

        // Restarts the in-memory clock used for the three-minute delay; the stored
        // appLastLaunchTime is updated only by onLaunch.
        lastLaunchTime = System.currentTimeMillis();
    }

    void onLaunch(final Activity activity) {
        long currentTime = System.currentTimeMillis();
        // Stored before scheduling, so the work time computed in scheduleRateDialog starts from
        // this launch.
        Settings.putLong("appLastLaunchTime", currentTime);
        lastLaunchTime = currentTime;
        scheduleRateDialog(activity);
    }

    private void onRateNowClick(final Activity activity, Dialog dialog, View v) {
        openAppStore(activity);
        // skipRating is set before dismiss so that the dismiss handler sees it and skips the
        // counter reset.
        disableRatingPrompt();
        dialog.dismiss();
    }

    private void onFeedbackClick(Activity activity, Dialog dialog, View v) {
        // Disable rating prompt won't be done here
        showFeedbackDialog(activity);
        // Dismissing here still runs the dismiss handler, so counters are reset while the feedback
        // form is open.
        dialog.dismiss();
    }

    private void onRecheckTimerFired(final Activity activity) {
        scheduleRateDialog(activity);
    }

    private void onNeverRateClick(Dialog dialog, View v) {
        disableRatingPrompt();
        dialog.dismiss();
    }

    private static void onCancelClick(Dialog dialog, View v) {
        dialog.dismiss();
    }

    private void onSendFeedbackClick(Dialog dialog, Activity activity, View v) {
        EditText text = dialog.findViewById(R.id.feedbackDialogText);
        String sText = text.getText().toString();
        // Empty text is not mailed, but the prompt is still disabled below.
        if (!sText.isEmpty()) {
            sendFeedbackEmail(sText, activity);
        }

        disableRatingPrompt();
        dialog.dismiss();
    }

    private void onRateDialogTimerFired(final Activity activity) {
        showRateDialog(activity);
    }

    /**
     * Unless prompting was disabled, counters restart from zero; the follow-up scheduleRateDialog
     * call then returns early if skipRating is set.
     */
    private void onRateDialogDismissed(Activity activity, DialogInterface dialog) {
        boolean skip = Settings.getBoolean("skipRating", false);
        if (!skip) {
            resetCounters();
        }

        rateDialogShowing = false;
        scheduleRateDialog(activity);
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * The static handle* methods are called by the static nested listener and task classes to
     * reach the private handlers of a given AppRater.
     */
    public static void handleCancelClick(Dialog dialog, View v) {
        onCancelClick(dialog, v);
    }

    public static void handleRateNowClick(AppRater appRater, Activity activity, Dialog dialog, View v) {
        appRater.onRateNowClick(activity, dialog, v);
    }

    public static void handleRecheckTimer(AppRater appRater, Activity activity) {
        appRater.onRecheckTimerFired(activity);
    }

    public static void handleNeverRateClick(AppRater appRater, Dialog dialog, View v) {
        appRater.onNeverRateClick(dialog, v);
    }

    public static void handleSendClick(AppRater appRater, Dialog dialog, Activity activity, View v) {
        appRater.onSendFeedbackClick(dialog, activity, v);
    }

    public static void handleSendEmail(Message msg) {
        sendEmail(msg);
    }

    public static void handleRateDismissed(AppRater appRater, Activity activity, DialogInterface dialog) {
        appRater.onRateDialogDismissed(activity, dialog);
    }

    public static void handleRateNowDelayed(AppRater appRater, Activity activity) {
        appRater.onRateDialogTimerFired(activity);
    }

    public static void handleFeedbackClick(AppRater appRater, Activity activity, Dialog dialog, View v) {
        appRater.onFeedbackClick(activity, dialog, v);
    }

    public static void handleDismissClick(Dialog dialog, View v) {
        dismissDialog(dialog, v);
    }

    /**
     * Holds the AppRater and activity explicitly, since static nested classes have no outer
     * instance.
     */
    private static class RateDialogDismissListener implements DialogInterface.OnDismissListener {
        private final AppRater appRater;
        private final Activity activity;

        RateDialogDismissListener(AppRater appRater, Activity activity) {
            this.appRater = appRater;
            this.activity = activity;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            AppRater.handleRateDismissed(appRater, activity, dialog);
        }
    }

    private static class RateFeedbackClickListener implements View.OnClickListener {
        private final AppRater appRater;
        private final Activity activity;
        private final Dialog dialog;

        RateFeedbackClickListener(AppRater appRater, Activity activity, Dialog dialog) {
            this.appRater = appRater;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            AppRater.handleFeedbackClick(appRater, activity, dialog, v);
        }
    }

    /**
     * Used for the dialog's no-thanks button: it only closes the dialog, so the dismiss handler
     * resets counters and prompting continues later.
     */
    private static class RateNoThanksClickListener implements View.OnClickListener {
        private final Dialog dialog;

        RateNoThanksClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            AppRater.handleDismissClick(dialog, v);
        }
    }

    private static class DismissClickListener implements View.OnClickListener {
        private final Dialog dialog;

        DismissClickListener(Dialog dialog) {
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            AppRater.handleCancelClick(dialog, v);
        }
    }

    private static class ButtonClickListener implements View.OnClickListener {
        private final AppRater appRater;
        private final Dialog dialog;
        private final Activity activity;

        ButtonClickListener(AppRater appRater, Dialog dialog, Activity activity) {
            this.appRater = appRater;
            this.dialog = dialog;
            this.activity = activity;
        }

        @Override
        public void onClick(View view) {
            AppRater.handleSendClick(appRater, dialog, activity, view);
        }
    }

    /**
     * Posted by scheduleRateDialog after the computed delay and run on the main thread.
     */
    private static class ShowRateDialogTask implements Runnable {
        private final Activity activity;
        private final AppRater appRater;

        ShowRateDialogTask(AppRater appRater, Activity activity) {
            this.appRater = appRater;
            this.activity = activity;
        }

        @Override
        public void run() {
            AppRater.handleRateNowDelayed(appRater, activity);
        }
    }

    /**
     * Runs scheduleRateDialog again once the missing work time should have passed.
     */
    private static class RecheckTask implements Runnable {
        private final Activity activity;
        private final AppRater appRater;

        RecheckTask(AppRater appRater, Activity activity) {
            this.appRater = appRater;
            this.activity = activity;
        }

        @Override
        public void run() {
            AppRater.handleRecheckTimer(appRater, activity);
        }
    }

    /**
     * Run through AsyncTask.execute; Transport.send failures are printed and not retried.
     */
    private static class MailSendRunnable implements Runnable {
        private final Message msg;

        MailSendRunnable(Message msg) {
            this.msg = msg;
        }

        @Override
        public void run() {
            AppRater.handleSendEmail(msg);
        }
    }

    private static class RateNeverClickListener implements View.OnClickListener {
        private final AppRater appRater;
        private final Dialog dialog;

        RateNeverClickListener(AppRater appRater, Dialog dialog) {
            this.appRater = appRater;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View v) {
            AppRater.handleNeverRateClick(appRater, dialog, v);
        }
    }

    private static class RateNowClickListener implements View.OnClickListener {
        private final AppRater appRater;
        private final Activity activity;
        private final Dialog dialog;

        RateNowClickListener(AppRater appRater, Activity activity, Dialog dialog) {
            this.appRater = appRater;
            this.activity = activity;
            this.dialog = dialog;
        }

        @Override
        public void onClick(View view) {
            AppRater.handleRateNowClick(appRater, activity, dialog, view);
        }
    }
}
