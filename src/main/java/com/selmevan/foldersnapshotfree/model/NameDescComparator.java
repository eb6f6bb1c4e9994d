package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class NameDescComparator implements Comparator {
    /**
     * Descending by path, done by swapping the operands. A null item or path ties with anything.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        if (itemA == null || itemB == null || itemA.path == null || itemB.path == null) {
            return 0;
        }
        return itemB.path.compareTo(itemA.path);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
