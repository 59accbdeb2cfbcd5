/*
 * Builds a bare ImageView and fills it through reload, which picks the drawable id or the provider
 * image from the arguments. The click handler sends the page's object id and photo index to the
 * hosting MainActivity. reload can run again later and loads into the same view.
 */
package com.sybevia.earth101;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * One page of a picture pager. Its arguments hold either a drawable id under "imageID" (facts and
 * product previews) or a PicturesProvider.ImageResult under "imageInfo" for photo "index" of
 * object "id" (info window and photo viewer). With "handleClicks" a click opens the photo viewer
 * at that photo.
 */
public class ImageFragment extends Fragment {

    /**
     * Created in onCreateView; it is the target of every load that reload makes.
     */
    private ImageView imageView;

    /**
     * The empty public constructor lets the fragment manager recreate the page; all its data come
     * from the arguments.
     */
    public ImageFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        imageView = new ImageView(inflater.getContext());
        final Bundle args = getArguments();
        // Without arguments, or without the flag, the picture does not react to clicks.
        if (args != null && args.getBoolean("handleClicks")) {
            // Requires the host to be MainActivity; the cast in onClick fails for any other
            // activity.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity) getActivity()).openInfoImage(args.getInt("id"), args.getInt("index"));
                }
            });
        }
        reload();
        return imageView;
    }

    /**
     * Does nothing before the view exists; the view loads the picture when it is created.
     */
    void reload() {
        Bundle args = getArguments();
        if (imageView == null || args == null) {
            return;
        }
        // When both keys are present, imageID wins.
        if (args.containsKey("imageID")) {
            GlideHelper.getRequestManager(this).load(args.getInt("imageID")).into(imageView);
        } else {
            PicturesProvider.ImageResult image = args.getParcelable("imageInfo");
            // When imageInfo is missing, the view stays empty.
            if (image != null) {
                image.loadInto(this, imageView);
            }
        }
    }
}
