/*
 * Shows the expansion-file download screen and mirrors the application's download state into it.
 * onCreate reads whether a download is needed, binds the views and sets which panel is visible.
 * Between onStart and onStop, EarthApplication feeds state changes into onDownloadStateChanged and
 * byte counts into onDownloadProgress. The needsDownload and cellularPaused flags pick the visible
 * panel, and button clicks forward pause, resume or cellular-resume requests to the application.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

/**
 * Screen showing the current download status if it started.
 */
public class DownloadActivity extends BaseActivity
		implements EarthApplication.DownloadStateListener {
	/**
	 * Cleared only by the completed state; when false, updateViews hides both panels.
	 */
	private boolean needsDownload;
	private boolean paused;
	private boolean cellularPaused;
	private View downloadView;
	private View cellularView;
	private TextView downloadStateText;
	private ProgressBar downloadProgressBar;
	private Button pauseButton;

	/**
	 * Keeps the flag and label in step, so the label names the action the next click takes.
	 */
	private void setPaused(final boolean paused) {
		this.paused = paused;
		pauseButton.setText(paused ? R.string.resume_download : R.string.pause_download);
	}

	private void findViews() {
		downloadView = findViewById(R.id.downloadView);
		cellularView = findViewById(R.id.cellularView);
		downloadStateText = findViewById(R.id.downloadStateText);
		downloadProgressBar = findViewById(R.id.downloadProgressBar);
		pauseButton = findViewById(R.id.downloadPauseButton);
		pauseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final EarthApplication app = (EarthApplication) getApplication();
				// The request is sent before the flag flips locally; a later state callback may
				// overwrite it through setPaused.
				if (paused) {
					app.resumeDownload();
				} else {
					app.pauseDownload();
				}
				setPaused(!paused);
			}
		});

		final Button cellularResumeButton = findViewById(R.id.cellularResumeButton);
		cellularResumeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				final EarthApplication app = (EarthApplication) getApplication();
				app.resumeOverCellular();
				// Cleared locally so the progress panel returns at once, without waiting for the
				// next state callback.
				cellularPaused = false;
				updateViews();
			}
		});
	}

	private void updateViews() {
		// While a download is needed, exactly one panel shows: the cellular prompt if
		// cellularPaused, otherwise the progress panel.
		downloadView.setVisibility(needsDownload && !cellularPaused ? View.VISIBLE : View.GONE);
		cellularView.setVisibility(needsDownload && cellularPaused ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onDownloadStateChanged(final int newState) {
		// Reset on every state, so the cellular prompt stays up only while a cellular state is
		// reported.
		cellularPaused = false;
		boolean indeterminate;
		boolean showDownloader = true;
		boolean pause;
		switch (newState) {
			case IDownloaderClient.STATE_IDLE:
			case IDownloaderClient.STATE_FETCHING_URL:
			case IDownloaderClient.STATE_CONNECTING:
				indeterminate = true;
				pause = false;
				break;
			case IDownloaderClient.STATE_DOWNLOADING:
				indeterminate = false;
				pause = false;
				break;
			case IDownloaderClient.STATE_COMPLETED:
				needsDownload = false;
				indeterminate = false;
				pause = false;
				break;
			// Cases fall through in stages: cellular states set cellularPaused, then they and the
			// failure states hide the bar and button, then all of these and the paused states get
			// pause true with a determinate bar. STATE_PAUSED_NEED_CELLULAR_PERMISSION therefore
			// ends with cellularPaused true, showDownloader false and pause true.
			case 8:
			case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
				cellularPaused = true;
				// fall through
			case IDownloaderClient.STATE_FAILED_UNLICENSED:
			case 16:
			case 18:
			case IDownloaderClient.STATE_FAILED:
				showDownloader = false;
				// fall through
			case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
			case 12:
			case 14:
				indeterminate = false;
				pause = true;
				break;
			default:
				indeterminate = true;
				pause = true;
				break;
		}

		final int newVisibility = (showDownloader ? View.VISIBLE : View.GONE);
		downloadProgressBar.setVisibility(newVisibility);
		pauseButton.setVisibility(newVisibility);
		downloadProgressBar.setIndeterminate(indeterminate);
		downloadStateText.setText(Helpers.getDownloaderStringResourceIDFromState(newState));

		setPaused(pause);

		updateViews();
	}

	@Override
	public void onDownloadProgress(final DownloadProgressInfo progress) {
		// Both counts are divided by 256 before the int cast so large byte totals fit the bar;
		// 1,000,000 bytes gives a maximum of 3906.
		downloadProgressBar.setMax((int) (progress.mOverallTotal >> 8));
		downloadProgressBar.setProgress((int) (progress.mOverallProgress >> 8));
	}

    /**
     * Initializes the activity.
     *
     * @param savedInstanceState if the activity is being re-initialized after
     *                           previously being shut down then this Bundle contains the data it most
     *                           recently supplied in onSaveInstanceState(Bundle).  <b>Note: Otherwise it is null.</b>
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

		final EarthApplication application = (EarthApplication) getApplication();
		needsDownload = application.isDownloadRequired();

        findViews();
        updateViews();
    }

	/**
	 * Registered here and removed in onStop, so callbacks reach the views only while the activity
	 * is started.
	 */
	@Override
	protected void onStart() {
		((EarthApplication) getApplication()).addDownloadStateListener(this);
		super.onStart();
	}

	@Override
	protected void onStop() {
		((EarthApplication) getApplication()).removeDownloadStateListener(this);
		super.onStop();
	}

	@Override
	String getScreenName() {
		return "OBB Download Screen";
	}
}
