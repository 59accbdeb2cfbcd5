/*
 * Handles the downloader alarm by letting the library start EarthDownloaderService if a download
 * is still required.
 */
package com.sybevia.earth101;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

public class EarthAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try {
			DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, EarthDownloaderService.class);
		} catch (final PackageManager.NameNotFoundException e) {
			// A lookup failure is only logged; no download is started.
			e.printStackTrace();
		}
	}
}
