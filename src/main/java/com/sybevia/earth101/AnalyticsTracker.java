/*
 * Sends analytics hits for app start and end, screen views, events and timings through one lazily
 * created tracker, tagged with a persisted random user id and the first supported ABI. Start, end
 * and screen-view requests are posted on the main looper with a one-second delay. Each new request
 * cancels pending ones, so quick back-to-back changes collapse into one hit. Every hit except the
 * end event restarts a five-minute timer whose own event restarts it again, giving a repeating hit
 * until scheduleAppEnd cancels it.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.UUID;

final class AnalyticsTracker {
	private static AnalyticsTracker instance;

	private Tracker tracker;
	/**
	 * True between a fired start runnable and a fired end runnable; scheduleScreenView reads it.
	 */
	private boolean sessionStarted;
	private Handler handler;
	private Runnable sessionTimeoutRunnable;
	private Runnable appStartRunnable;
	private Runnable appEndRunnable;
	private Runnable screenRunnable;

	private AnalyticsTracker(){
		sessionStarted = false;
		GoogleAnalytics analytics = GoogleAnalytics.getInstance(EarthApplication.getAppContext());
		analytics.setDryRun(false);
		tracker = analytics.newTracker(R.xml.global_tracker);
		tracker.set("&uid", getAnonymousUserId());
		tracker.set("&cd1", getCpuAbi());
		// Bound to the main looper, so every runnable below runs on the UI thread.
		handler = new Handler(Looper.getMainLooper());
		sessionTimeoutRunnable = new Runnable(){
			@Override
			public void run(){
				sendEvent("supportSession");
			}
		};
		appStartRunnable = new Runnable() {
			@Override
			public void run() {
				sessionStarted = true;
				sendEvent("ApplicationStarted");
			}
		};
		appEndRunnable = new Runnable() {
			@Override
			public void run() {
				sessionStarted = false;
				sendEvent("ApplicationEnd");
			}
		};
		screenRunnable = new Runnable() {
			@Override
			public void run() {
				sendScreenView(getCurrentScreenName());
			}
		};
	}

	/**
	 * Wallpaper mode wins over the current activity; a null or non-BaseActivity activity gives the
	 * fallback name.
	 */
	private String getCurrentScreenName(){
		if(AppThread.getInstance().isWallpaperModeEnabled())
			return "Demo";
		Activity activity = EarthApplication.getCurrentActivity();
		if(activity instanceof BaseActivity)
			return ((BaseActivity)activity).getScreenName();
		return "Unknown screen";
	}

	static AnalyticsTracker getInstance(){
		if(instance == null)
			instance = new AnalyticsTracker();
		return instance;
	}

	private String getCpuAbi(){
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			return AbiUtils.getSupportedAbis().length > 0 ? AbiUtils.getSupportedAbis()[0] : "Unknown";
		else
			return Build.CPU_ABI;
	}

	private String getAnonymousUserId(){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(EarthApplication.getAppContext());
		String result = sp.getString("AnonymousUserID", "");
		// An empty value means no id is stored yet. A new UUID is generated once and written with
		// apply, which saves in the background, so later runs reuse it.
		if(result.length() == 0){
			result = UUID.randomUUID().toString();
			SharedPreferences.Editor editor = sp.edit();
			editor.putString("AnonymousUserID", result);
			editor.apply();
		}
		return result;
	}

	private void scheduleSessionTimeout(){
		handler.removeCallbacks(sessionTimeoutRunnable);
		// 300000 ms is five minutes; removing first keeps at most one timeout pending.
		handler.postDelayed(sessionTimeoutRunnable, 300000);
	}

	void scheduleAppStart(){
		// A start cancels a pending end, so an end followed by a start within a second drops the
		// end hit while the start still fires.
		handler.removeCallbacks(appEndRunnable);
		handler.removeCallbacks(appStartRunnable);
		handler.postDelayed(appStartRunnable, 1000);
	}

	void scheduleAppEnd(){
		handler.removeCallbacks(appEndRunnable);
		handler.removeCallbacks(appStartRunnable);
		handler.postDelayed(appEndRunnable, 1000);
		handler.removeCallbacks(sessionTimeoutRunnable);
	}

	void scheduleScreenView(){
		// With a session already running, a pending start is dropped so it is not reported twice.
		// The screen name is read when the runnable fires, one second after the last call.
		if(sessionStarted)
			handler.removeCallbacks(appStartRunnable);
		handler.removeCallbacks(appEndRunnable);
		handler.removeCallbacks(screenRunnable);
		handler.postDelayed(screenRunnable, 1000);
	}

	void sendEvent(String action){
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory("general")
			.setAction(action)
			.build());
		if(!action.equals("ApplicationEnd"))
			scheduleSessionTimeout();
	}

	void sendEvent(String action, String optionalLabel){
		tracker.send(new HitBuilders.EventBuilder()
			.setCategory("general")
			.setAction(action)
			.setLabel(optionalLabel)
			.build());
		if(!action.equals("ApplicationEnd"))
			scheduleSessionTimeout();
	}

	void sendScreenView(String screenName){
		tracker.setScreenName(screenName);
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		scheduleSessionTimeout();
	}

	void sendTiming(String name, long timeInMillis){
		tracker.send(new HitBuilders.TimingBuilder()
			.setCategory("general")
			.setVariable(name)
			.setValue(timeInMillis)
			.build());
		scheduleSessionTimeout();
	}
}
