/*
 * A lazily created single instance that holds the media projection service and a background
 * thread, and keeps the result intent passed to setActivityResult. getInstance creates it on the
 * first call. The constructor fetches the service through MediaProjectionHelper and starts the
 * thread whose looper backs handler.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Handler;
import android.os.HandlerThread;

final class ScreenshotManager {
	private static ScreenshotManager instance = null;
	private MediaProjectionManager mediaProjectionManager;
	private Handler handler;
	private boolean sessionActive = false;
	private Intent resultIntent;

	static ScreenshotManager getInstance() {
		if (instance == null) {
			instance = new ScreenshotManager();
		}
		return (instance);
	}

	private ScreenshotManager() {
		Context context = EarthApplication.getAppContext();
		try {
			mediaProjectionManager = MediaProjectionHelper.asMediaProjectionManager(context.getSystemService(Context.MEDIA_PROJECTION_SERVICE));
		} catch (Exception e) {
			e.printStackTrace();
		}
		HandlerThread thread = new HandlerThread("ScreenshotManager");
		thread.start();

		handler = new Handler(thread.getLooper());
	}

	void attachActivity(MainActivity mainActivity) {
	}

	void setActivityResult(int resultCode, Intent data) {
		// A cancelled or empty result clears any intent kept from an earlier success.
		if (resultCode != Activity.RESULT_OK || data == null) {
			resultIntent = null;
		}
		else {
			resultIntent = data;
		}
	}
}
