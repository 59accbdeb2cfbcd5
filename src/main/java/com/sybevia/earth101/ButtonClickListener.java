/*
 * Click listener that forwards each click, with the clicked view, to AppRater.handleSendClick
 * along with the rater, dialog and activity it was built with.
 */
package com.sybevia.earth101;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

public final class ButtonClickListener implements View.OnClickListener {
    public final AppRater owner;
    public final Dialog dialog;
    public final Activity activity;

    public ButtonClickListener(AppRater owner, Dialog dialog, Activity activity) {
        this.owner = owner;
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        AppRater.handleSendClick(this.owner, this.dialog, this.activity, v);
    }
}
