/*
 * Casts a system service object to MediaProjectionManager; a wrong type throws ClassCastException.
 */
package com.sybevia.earth101;

import android.media.projection.MediaProjectionManager;

public abstract class MediaProjectionHelper {

	public static MediaProjectionManager asMediaProjectionManager(Object mpm) {
		return ((MediaProjectionManager) mpm);
	}
}
