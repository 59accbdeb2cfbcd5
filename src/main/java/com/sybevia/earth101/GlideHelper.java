/*
 * Gets Glide's request manager for a view or fragment, cast to AppRequestManager; the cast fails
 * unless Glide creates that type.
 */
package com.sybevia.earth101;

import android.view.View;

import androidx.fragment.app.Fragment;

public abstract class GlideHelper {
	public static AppRequestManager getRequestManager(View view) {
		return ((AppRequestManager)com.bumptech.glide.Glide.with(view));
	}

	public static AppRequestManager getRequestManager(Fragment fragment) {
		return ((AppRequestManager)com.bumptech.glide.Glide.with(fragment));
	}
}
