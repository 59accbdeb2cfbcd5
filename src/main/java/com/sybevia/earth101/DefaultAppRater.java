/*
 * Opens this app's store listing: first through a market: link, which a store app handles, then,
 * when no activity takes that link, through the store's web page. Both links are built from the
 * running app's package name.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Rater that sends the user to the app's own page in the store.
 */
class DefaultAppRater extends AppRater {
    @Override
    protected void openAppStore(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            // No store app: the store's web page.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
