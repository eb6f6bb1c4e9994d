package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    /**
     * Ascending by name. A null item or null name ties with anything, returning 0.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        if (itemA == null || itemB == null || itemA.name == null || itemB.name == null) {
            return 0;
        }
        return itemA.name.compareTo(itemB.name);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
