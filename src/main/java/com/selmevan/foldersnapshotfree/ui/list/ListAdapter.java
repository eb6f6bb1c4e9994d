/*
 * FileListAdapter subclass adding no behavior; getInstance returns one instance created at class
 * load.
 */
package com.selmevan.foldersnapshotfree.ui.list;

/* 列表适配器 */
public final class ListAdapter extends FileListAdapter
{
    private static final ListAdapter instance = new ListAdapter();

    public static ListAdapter getInstance()
    {
        return instance;
    }

}
