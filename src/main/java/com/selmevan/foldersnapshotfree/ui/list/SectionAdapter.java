/*
 * FileListAdapter subclass adding no behavior; getInstance always returns the one instance created
 * at class load.
 */
package com.selmevan.foldersnapshotfree.ui.list;

/* 列表适配器 */
public final class SectionAdapter extends FileListAdapter
{
    private static final SectionAdapter instance = new SectionAdapter();

    public static SectionAdapter getInstance()
    {
        return instance;
    }

}
