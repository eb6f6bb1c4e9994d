package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class DateDescComparator implements Comparator {
    /**
     * Newest modified time first. Equal times keep ascending name order rather than reversed, and
     * null items tie.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        int compare;
        if (itemA == null || itemB == null) {
            compare = 0;
        } else if (itemA.modified > itemB.modified) {
            compare = -1;
        } else if (itemA.modified < itemB.modified) {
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
