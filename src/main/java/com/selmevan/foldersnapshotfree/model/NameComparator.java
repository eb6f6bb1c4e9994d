package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    /**
     * Ascending by path. A null item or null path ties with anything, returning 0.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        if (itemA == null || itemB == null || itemA.path == null || itemB.path == null) {
            return 0;
        }
        return itemA.path.compareTo(itemB.path);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
