/*
 * Shows one tutorial string passed under "textID", fades it in over 300 ms, and then pins the view
 * to the top of a ConstraintLayout parent. onCreateView chooses the top margin from the text and
 * orientation, and onViewCreated, which runs after it, applies that margin.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;

public class TutorialFragment extends Fragment {

    /**
     * The top margin in dp: 100 normally, and 350 for the photo tutorial text outside landscape.
     */
    private int topMarginDp = 100;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tutorial, container, false);

        Bundle params = getArguments();
        if (params != null) {
            int textId = params.getInt("textID");
            TextView tutorialText = v.findViewById(R.id.tutorialText);
            // A missing "textID" reads as 0, which setText rejects as an unknown resource id.
            tutorialText.setText(textId);
            if (!getResources().getBoolean(R.bool.isLandscape) && textId == R.string.tutorial_photo)
                topMarginDp = 350;
        }

        Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setDuration(300);
        v.startAnimation(fadeIn);

        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ViewParent vp = view.getParent();
        // Constraints change only if the view already has a ConstraintLayout parent at this point;
        // otherwise its own layout params apply.
        if (vp instanceof ConstraintLayout) {
            ConstraintLayout parent = (ConstraintLayout) view.getParent();
            int id = view.getId();

            // Cloning the parent's constraints keeps its other children as they are; only this
            // view's start, end and top links are replaced before applyTo.
            ConstraintSet set = new ConstraintSet();
            set.clone(parent);

            set.connect(id, ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START);
            set.connect(id, ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END);
            // Linking start and end to the parent centres the view horizontally; the top margin is
            // converted from dp to pixels.
            set.connect(id, ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, AppUtils.dpToPx(topMarginDp));

            set.applyTo(parent);
        }
    }
}
