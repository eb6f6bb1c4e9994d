/*
 * Extends CheckableItem with file metadata: times, sizes, a MIME type and earlier size and
 * modified values; the constructor sets only modified and size, leaving the rest at zero or null.
 */
package com.selmevan.foldersnapshotfree.model;

public final class FileItem extends CheckableItem {
    public long accessed;
    public long created;
    public String mimeType;
    public long modified;
    public long oldLastModified;
    public long oldSize;
    public long size;

    public FileItem(int index, String path, String name, long modified, long size) {
        super(index, path, name);
        this.modified = modified;
        this.size = size;
    }
}
