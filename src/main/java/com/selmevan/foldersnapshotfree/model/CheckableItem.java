package com.selmevan.foldersnapshotfree.model;

import android.widget.Checkable;

/**
 * Orders by path, then name. A null item sorts before any item, and a null field sorts before a
 * set one.
 */
public class CheckableItem implements Checkable, Comparable {
    public int index;
    public String path;
    public String name;
    private boolean checked;

    public CheckableItem(int index, String path, String name) {
        this.index = index;
        this.path = path;
        this.name = name;
    }

    /**
     * When both paths are null the items tie without looking at names. Name nulls are only checked
     * once both paths are set.
     */
    public final int compareByName(CheckableItem other) {
        if (other == null) {
            return 1;
        }
        if (this.path == null) {
            return other.path == null ? 0 : -1;
        }
        if (other.path == null) {
            return 1;
        }
        if (this.name == null) {
            return other.name == null ? 0 : -1;
        }
        if (other.name == null) {
            return 1;
        }
        int compare = this.path.compareTo(other.path);
        return compare == 0 ? this.name.compareTo(other.name) : compare;
    }

    @Override // java.lang.Comparable
    public int compareTo(Object obj) {
        return compareByName((CheckableItem) obj);
    }

    @Override // android.widget.Checkable
    public final synchronized boolean isChecked() {
        return this.checked;
    }

    @Override // android.widget.Checkable
    public final synchronized void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override // android.widget.Checkable
    public final synchronized void toggle() {
        this.checked = !this.checked;
    }
}
