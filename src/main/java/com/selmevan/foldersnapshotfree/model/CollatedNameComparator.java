/*
 * Sorts FileItem objects by the extension StorageUtils.getExtension finds in each name, comparing
 * the extension strings first and whole names second; compare casts both arguments to FileItem and
 * hands them to compareItems.
 */
package com.selmevan.foldersnapshotfree.model;

import com.selmevan.foldersnapshotfree.util.StorageUtils;

import java.util.Comparator;

public final class CollatedNameComparator implements Comparator {
    /**
     * Groups items by extension, then by full name within a group.
     */
    public final int compareItems(FileItem itemA, FileItem itemB) {
        // A null item or a null name returns 0, a tie with any other item.
        if (itemA == null || itemB == null || itemA.name == null || itemB.name == null) {
            return 0;
        }
        String extA = StorageUtils.getExtension(itemA.name, false);
        String extB = StorageUtils.getExtension(itemB.name, false);
        // A missing extension becomes the empty string, which compares below every nonempty
        // extension, so such names sort first.
        if (extA == null) {
            extA = "";
        }
        if (extB == null) {
            extB = "";
        }
        int compare = extA.compareTo(extB);
        return compare == 0 ? itemA.name.compareTo(itemB.name) : compare;
    }

    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        return compareItems((FileItem) obj, (FileItem) obj2);
    }
}
