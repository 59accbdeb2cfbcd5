/*
 * Supplies a pager with one ImageFragment per drawable found by numbered name, passing the
 * drawable id under "imageID". When loop is set and at least two images exist, the list is padded
 * with a copy of the last image in front and the first image at the end.
 */
package com.sybevia.earth101;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.Locale;

abstract class ImagePagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {

    private boolean loop;
    private ArrayList<Integer> imageIds;

    ImagePagerAdapter(FragmentManager fm, String name, boolean loop) {
        super(fm);

        this.loop = loop;

	    loadImages(name);
    }

    /**
     * Leaves the image list unset, so loadImages must be called before the pager asks for a count
     * or an item.
     */
    ImagePagerAdapter(FragmentManager fm, boolean loop) {
        super(fm);

        this.loop = loop;
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public Fragment getItem(int position) {

        int imageId = imageIds.get(position);
        Bundle data  = new Bundle();
        data.putInt("imageID", imageId);
        Fragment f = new ImageFragment();
        f.setArguments(data);
        return f;
    }

    void loadImages(String name) {
	    imageIds = new ArrayList<>();
	    int i = 1;
	    Context c = EarthApplication.getAppContext();
	    Resources r = c.getResources();
	    for (;;)
	    {
		    // Names are the prefix plus a two-digit, zero-padded index from 1, e.g. "moon" gives
		    // moon01, moon02; Locale.US keeps the digits ASCII.
		    String imageName = String.format(Locale.US, "%s%02d", name, i);
		    int imageId = r.getIdentifier(imageName, "drawable", c.getPackageName());
		    // getIdentifier returns 0 for an unknown name, so the first gap in the numbering ends
		    // the scan; with no 01 the list stays empty.
		    if (imageId == 0)
			    break;
		    imageIds.add(imageId);
		    i++;
	    }

        if (loop) {
            int count = imageIds.size();
            if (count > 1) {
                // After the insert at 0, index 1 holds the original first image, so [A,B,C]
                // becomes [C,A,B,C,A].
                imageIds.add(0, imageIds.get(count - 1));
                imageIds.add(imageIds.get(1));
            }
        }
    }
}
