/*
 * Immutable record of a file, its path, name and modification time, ordered newest first;
 * compareTo casts its argument to FileItem, so comparing with another type throws
 * ClassCastException.
 */
package com.selmevan.foldersnapshotfree;

import java.io.File;

/**
 * 文件条目类
 */
public final class FileItem implements Comparable {
    /**
     * 条目对应的 File 对象
     */
    public final File file;

    public final String path;

    /**
     * 文件名
     */
    public final String name;

    /**
     * 最后修改时间
     */
    public final long lastModified;

    /**
     * 构造函数
     */
    public FileItem(File file, String path, long lastModified, String name) {
        this.file = file;
        this.path = path;
        this.lastModified = lastModified;
        this.name = name;
    }

    /**
     * 按时间降序比较
     */
    public final int compareByTime(final FileItem o) {
        if (o == null) {
            return 1;
        }
        if (lastModified == o.lastModified) {
            return 0;
        }
        // Example: items modified at 200 and 100 give -1, so 200 sorts first; a null argument
        // returns 1 and sorts this item after it.
        return (lastModified > o.lastModified) ? -1 : 1;
    }

    @Override
    public final int compareTo(Object o) {
        return compareByTime((FileItem) o);
    }
}
