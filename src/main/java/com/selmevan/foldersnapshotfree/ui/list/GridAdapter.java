/*
 * FileListAdapter subclass adding no behavior; getInstance returns one instance created at class
 * load.
 */
package com.selmevan.foldersnapshotfree.ui.list;

/* 列表适配器 */
public final class GridAdapter extends FileListAdapter
{
    private static final GridAdapter instance = new GridAdapter();

    public static GridAdapter getInstance()
    {
        return instance;
    }

}
