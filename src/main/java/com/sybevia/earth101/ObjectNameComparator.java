package com.sybevia.earth101;

import java.util.Comparator;

/**
 * Raw comparator for search results. Both arguments must be ObjectsDB.ObjectEntry instances.
 */
public final class ObjectNameComparator implements Comparator {
    @Override
    public final int compare(Object obj, Object another) {
        return SearchFragment.SearchAdapter.compareItems((ObjectsDB.ObjectEntry) obj, (ObjectsDB.ObjectEntry) another);
    }
}
