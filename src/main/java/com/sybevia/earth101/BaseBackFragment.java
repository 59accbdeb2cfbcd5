/*
 * Builds a back tag by appending "back" to this fragment's tag, e.g. "mapback".
 */
package com.sybevia.earth101;

import androidx.fragment.app.Fragment;

public class BaseBackFragment extends Fragment {
    String getBackTag() {
        return toBackTag(getTag());
    }

    String toBackTag(String tag) {
        return tag + "back";
    }
}
