/*
 * Static helpers for density conversions, process-wide view ids, case-insensitive search and title
 * cleanup.
 */
package com.sybevia.earth101;

import android.content.res.Resources;

import java.util.concurrent.atomic.AtomicInteger;

abstract class AppUtils {
	static float getXdpiScale(){
		final android.util.DisplayMetrics metrics = EarthApplication.getAppContext().getResources().getDisplayMetrics();
		// 160 dpi is Android's baseline density, so a 320 dpi screen gives 2.0.
		return metrics.xdpi/160f;
	}

	static int dpToPx(int dpValue){
		return dpToPx(dpValue, EarthApplication.getAppContext().getResources());
	}

	static int dpToPx(int dpValue, final Resources resources){
		// The cast truncates: 3 dp at density 1.5 gives 4.5 and returns 4.
		return (int)(dpValue * resources.getDisplayMetrics().density);
	}

	private final static AtomicInteger idCounter = new AtomicInteger(1);

	public static int generateViewId() {
		for (;;) {
			final int result = idCounter.get();
			// ids stay within 0x00FFFFFF
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF) newValue = 1; // Roll over to 1, not 0.
			// If another thread changed the counter since get, the swap fails and the loop
			// retries, so each caller gets its own value until the range wraps.
			if (idCounter.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	static int indexOfIgnoreCase(String string, String substring){
		if(string.isEmpty() && substring.isEmpty())
			return 0;
		final int stringLength = string.length();
		final int substringLength = substring.length();
		// A longer substring skips the loop and returns -1, and an empty one matches at 0.
		// Example: Mars and AR give 1.
		for(int i=0; i<=stringLength - substringLength; ++i){
			if(string.regionMatches(true, i, substring, 0, substringLength))
				return i;
		}
		return -1;
	}

	static String formatTitle(String source){
		String result = source.replaceAll("_", " ");
		if(result.contains("\\")) {
			char charBeforeSlash = result.charAt(result.indexOf('\\') - 1);
			// The character before the first backslash decides for all of them: '-' drops every
			// backslash, and anything else turns each into a space.
			result = result.replace("\\", charBeforeSlash == '-' ? "" : " ");
		}
		final int separator = result.indexOf('|');
		if(separator > 0)
			result = result.substring(0, separator);
		return result;
	}
}
