package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class SizeDescComparator implements Comparator {
    /**
     * Largest size first. Equal sizes still fall back to ascending name, so ties order the same as
     * in SizeComparator.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        int compare;
        if (itemA == null || itemB == null) {
            compare = 0;
        } else if (itemA.size > itemB.size) {
            compare = -1;
        } else if (itemA.size < itemB.size) {
            compare = 1;
        } else {
            compare = (itemA.name == null || itemB.name == null) ? 0 : itemA.name.compareTo(itemB.name);
        }
        return compare;
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
