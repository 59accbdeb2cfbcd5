/*
 * Shows a back button and an optional header line, set up from the fragment's arguments: "side"
 * picks which layer of the button's layered background is visible and which edge the button sits
 * on, "fragmentTag" is the tag reported on click, "headerText" fills the header, and "imageWindow"
 * controls the button margins. The host activity must implement BackFragmentListener, because
 * onAttach throws otherwise, and clicks are forwarded to it with the stored tag. hideButton and
 * showButton keep buttonHidden in step with the button. onSaveInstanceState writes that flag plus
 * the original arguments, so onViewCreated can rebuild the same state after recreation.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class BackFragment extends Fragment {

    /**
     * Mirrors whether the button is currently invisible; it is saved into the instance state so it
     * survives recreation.
     */
    private boolean buttonHidden;

    interface BackFragmentListener {
        void onBackClicked(String backTag);
    }
    private BackFragmentListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast if the host cannot receive back clicks, so the click handler only ever sees
        // the host or, after detach, null.
        if (context instanceof BackFragmentListener) {
            listener = (BackFragmentListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement BackFragmentListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_back, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the host reference keeps clicks that arrive after detach from reaching a gone
        // activity; the click handler checks for null.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        // The arguments are copied into the saved state because onViewCreated reads the saved
        // bundle instead of the arguments whenever one exists.
        outState.putAll(args);
        outState.putBoolean("buttonHidden", buttonHidden);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Prefers the saved bundle, which holds the arguments plus buttonHidden; with neither
        // bundle the defaults are side 0, an empty tag and header, an offset button and a visible
        // button.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        int side = args != null ? args.getInt("side") : 0;
        String backTag = args != null ? args.getString("fragmentTag") : "";
        String headerText = args != null ? args.getString("headerText") : "";
        boolean isImageWindow = (args != null) && args.getBoolean("imageWindow", false);
        // The margins are cleared only for an image window in portrait; every other case keeps the
        // layout's offset.
        boolean offsetButton = !(isImageWindow && !getResources().getBoolean(R.bool.isLandscape));
        buttonHidden = (args != null) && args.getBoolean("buttonHidden");
        Button hideButton = view.findViewById(R.id.hideButton);
        LayerDrawable buttonBackground = (LayerDrawable) hideButton.getBackground();
        TextView headerTextView = view.findViewById(R.id.headerText);
        // mutate() gives each layer its own state, so the alpha change does not leak to other
        // users of the same background resource. Side 2 shows layer 1 and pins the button to the
        // right edge (bias 1); any other side shows layer 0 at the left edge (bias 0).
        Drawable bottomButton = buttonBackground.getDrawable(0).mutate();
        bottomButton.setAlpha(side == 2 ? 0 : 255);
        Drawable topButton = buttonBackground.getDrawable(1).mutate();
        topButton.setAlpha(side == 2 ? 255 : 0);
        ConstraintLayout.LayoutParams layoutParams =
                (ConstraintLayout.LayoutParams) hideButton.getLayoutParams();
        layoutParams.horizontalBias = side == 2 ? 1f : 0f;
        if (!offsetButton) {
            layoutParams.setMargins(0, 0, 0, 0);
        }
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onBackClicked(backTag);
                }
            }
        });
        // A null or empty header removes the text view from the layout with GONE instead of
        // leaving blank space.
        if (headerText == null || headerText.isEmpty()) {
            headerTextView.setVisibility(View.GONE);
        } else {
            headerTextView.setVisibility(View.VISIBLE);
            headerTextView.setText(headerText);
        }
        if (buttonHidden) {
            // INVISIBLE keeps the button's space in the layout while hiding it.
            hideButton.setVisibility(View.INVISIBLE);
        }
    }

    // Package-private helpers to toggle the button and change the header text
    void hideButton() {
        // Does nothing before the view exists or after it is destroyed, and buttonHidden is then
        // left unchanged too.
        View view = getView();
        if (view == null) {
            return;
        }

        View hideButton = view.findViewById(R.id.hideButton);
        hideButton.setVisibility(View.INVISIBLE);
        buttonHidden = true;
    }

    void setHeaderText(String text) {
        View view = getView();
        if (view != null) {
            TextView headerTextView = view.findViewById(R.id.headerText);
            if (headerTextView != null) {
                // Null or empty text hides the header; any other text shows it. The call is
                // silently ignored until the view exists.
                headerTextView.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
                headerTextView.setText(text);
            }
        }
    }

    void showButton() {
        View view = getView();
        if (view == null) {
            return;
        }

        View hideButton = view.findViewById(R.id.hideButton);
        hideButton.setVisibility(View.VISIBLE);
        buttonHidden = false;
    }
}
