/*
 * Orders ObjectsDB entries by current name, ignoring case, by delegating to
 * SearchAdapter.compareItems; the search filter uses it to sort matches.
 */
package com.sybevia.earth101;

import java.util.Comparator;

/**
 * Comparator for search results.
 */
public final class ObjectNameComparator implements Comparator<ObjectsDB.ObjectEntry> {
    @Override
    public final int compare(ObjectsDB.ObjectEntry obj, ObjectsDB.ObjectEntry another) {
        return SearchFragment.SearchAdapter.compareItems(obj, another);
    }
}
