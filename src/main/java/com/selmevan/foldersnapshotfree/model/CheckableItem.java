package com.selmevan.foldersnapshotfree.model;

import android.widget.Checkable;

/**
 * Orders by name, then path. A null item sorts before any item, and a null field sorts before a
 * set one.
 */
public class CheckableItem implements Checkable, Comparable {
    public int index;
    public String name;
    public String path;
    private boolean checked;

    public CheckableItem(int index, String name, String path) {
        this.index = index;
        this.name = name;
        this.path = path;
    }

    /**
     * When both names are null the items tie without looking at paths. Path nulls are only checked
     * once both names are set.
     */
    public final int compareByName(CheckableItem other) {
        if (other == null) {
            return 1;
        }
        if (this.name == null) {
            return other.name == null ? 0 : -1;
        }
        if (other.name == null) {
            return 1;
        }
        if (this.path == null) {
            return other.path == null ? 0 : -1;
        }
        if (other.path == null) {
            return 1;
        }
        int compare = this.name.compareTo(other.name);
        return compare == 0 ? this.path.compareTo(other.path) : compare;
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
