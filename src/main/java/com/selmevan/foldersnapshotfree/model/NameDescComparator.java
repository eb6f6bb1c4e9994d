package com.selmevan.foldersnapshotfree.model;

import java.util.Comparator;

public final class NameDescComparator implements Comparator {
    /**
     * Descending by name, done by swapping the operands. A null item or name ties with anything.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        if (itemA == null || itemB == null || itemA.name == null || itemB.name == null) {
            return 0;
        }
        return itemB.name.compareTo(itemA.name);
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
