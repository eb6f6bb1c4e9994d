/*
 * Runs on its own thread to walk a directory tree breadth-first and write a text index of its
 * files, and outside snapshot-only mode compares that index with an earlier snapshot. In
 * snapshot-only mode run writes the index straight into the snapshot file and broadcasts 2.
 * Otherwise readCache loads the snapshot as type 2 items and writeIndex adds the current files as
 * type 3. After sorting, adjacent pairs with equal path and name are matched and the leftovers are
 * split into new and removed lists under folder header items. The lists reach the adapters on the
 * main thread, followed by broadcast 3; cancellation is polled through the inherited cancelled
 * flag.
 */
package com.selmevan.foldersnapshotfree.task;

import android.content.Intent;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.selmevan.foldersnapshotfree.ScanState;
import com.selmevan.foldersnapshotfree.model.FileItem;
import com.selmevan.foldersnapshotfree.ui.list.GridAdapter;
import com.selmevan.foldersnapshotfree.ui.list.ListAdapter;
import com.selmevan.foldersnapshotfree.ui.list.SectionAdapter;
import com.selmevan.foldersnapshotfree.util.MimeTypes;
import com.selmevan.foldersnapshotfree.util.StorageUtils;
import com.selmevan.foldersnapshotfree.util.StringUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;

/**
 * 扫描器线程
 */
public final class FileScanner extends Worker {
    /**
     * 扫描的起始目录名
     */
    private String rootPath;

    /**
     * 写入索引时使用的临时文件
     */
    private File tempFile;
    /**
     * 快照文件
     */
    private File cacheFile;
    /**
     * 结果数据文件
     */
    private File resultFile;

    /**
     * 仅快照模式
     */
    private boolean cacheOnly;

    /**
     * 快照文件首行记录的起始目录名
     */
    private String cachedRoot;

    /**
     * 本地广播
     */
    private LocalBroadcastManager broadcaster;

    /**
     * 扫描的结果条目列表
     * 如果仅快照，则列表为空
     */
    private final ArrayList<FileItem> entries;

    /**
     * 构造函数
     */
    public FileScanner(String rootPath, boolean cacheOnly, LocalBroadcastManager broadcaster, File tempFile, File cacheFile, File resultFile) {
        super();

        // readCache and writeIndex fill entries and run empties it again; in snapshot-only mode it
        // stays empty because writeIndex adds no items.
        entries = new ArrayList<FileItem>();

        this.rootPath = rootPath;
        this.cacheOnly = cacheOnly;
        this.broadcaster = broadcaster;

        this.tempFile = tempFile;
        this.cacheFile = cacheFile;
        this.resultFile = resultFile;
    }

    /**
     * 广播
     * @param msg 消息
     */
    private void broadcast(int msg) {
        // Without a broadcaster the message is dropped.
        if (broadcaster == null) {
            return;
        }

        Intent i = new Intent("BROADCAST_MESSAGE");
        // The code travels in the BROADCAST_ACTION extra: run sends 1 for invalid arguments, 2
        // when a snapshot is done and 3 when a comparison is done.
        i.putExtra("BROADCAST_ACTION", msg);

        broadcaster.sendBroadcast(i);
    }

    /**
     * 执行扫描并写文件索引
     * @param dataFile 扫描写入的文件索引
     * @param listType 列表类型
     */
    private void writeIndex(File dataFile, int listType) {
        // Returning before any file is opened leaves dataFile with its old content.
        if (cancelled) {
            return;
        }

        // 扫描写入的文件索引
        BufferedWriter writer = null;

        // Writing goes to tempFile and replaces dataFile only at the end, so a cancelled or failed
        // scan leaves the previous dataFile in place.
        try {
            // 先写一个临时文件
            writer = new BufferedWriter(new FileWriter(tempFile));
        } catch (Exception e) {
            // 打开失败时 writer 为 null
        }

        String filePath;
        long modified, size;
        // Directories still to visit: taking from the front and adding subdirectories at the back
        // walks the tree one level at a time.
        LinkedList<File> dirs = new LinkedList<File>();

        // 从起始目录开始扫描
        dirs.add(new File(rootPath));

        String[] children;
        int counter;

        try {
            // The first line of every index is the root path (empty if null), which readCache
            // reads back as cachedRoot; if the writer failed to open, this and every later append
            // throws and the exception is swallowed.
            writer.append(rootPath == null ? "" : rootPath).append("\r\n");
        } catch (Exception e) {
            // 任何异常都不影响继续操作
        }

        while (dirs.size() > 0) {
            // Checked once per directory and again per child, so a cancel stops the walk quickly;
            // the temp file is closed but never renamed.
            if (cancelled) {
                try {
                    writer.close();
                } catch (Exception e) {
                    // 任何异常都不影响继续操作
                }
                return;
            }

            File dir = dirs.removeFirst();

            if (dir == null) {
                continue;
            }

            children = dir.list(); /* dir.list() 可能返回 null */

            // Directories that cannot be listed are skipped.
            if (children == null) {
                continue;
            }

            // 将子目录记下，不立即访问
            // 同一目录下的文件父路径相同
            filePath = dir.getPath();

            // Children are visited from last to first, and subdirectories are queued in that
            // reversed order.
            for (counter = children.length - 1; counter > -1; counter--) {
                if (cancelled) {
                    try {
                        writer.close();
                    } catch (Exception e) {
                        // 任何异常都不影响继续操作
                    }
                    return;
                }

                File entryFile = new File(dir, children[counter]);

                // Directories are only queued and never written, so the index holds lines for
                // files only.
                if (entryFile.isDirectory()) {
                    dirs.addLast(entryFile);
                    continue;
                }

                modified = entryFile.lastModified();
                size = entryFile.length();

                // 仅快照模式，为节省内存，不保存列表
                if (!cacheOnly) {
                    // Items carry listType, which run passes as 3 for the latest scan; that type
                    // later tells new files from removed ones.
                    entries.add(new FileItem(listType, filePath, children[counter], modified, size));
                }

                // Publishes the name being scanned through the static ScanState field.
                ScanState.currentFileName = children[counter];

                try {
                    writer.append(filePath == null ? "" : filePath).append('|').append(children[counter]).append('|').append(String.valueOf(modified)).append('|').append(String.valueOf(size)).append("\r\n");
                } catch (Exception e) {
                    // 任何异常都不影响继续操作
                }
            }
        }

        // 清空目录队列，等待垃圾收集
        dirs.clear();

        try {
            // 先写入内容，再替换数据文件
            writer.flush();
            // The old file is deleted first because File.renameTo can fail when the target exists;
            // if flush throws, for example with a null writer, neither step runs.
            dataFile.delete();
            tempFile.renameTo(dataFile);
        } catch (Exception e) {
            // 任何异常都不影响继续操作
        } finally {
            // The finally block closes the writer on every path out of this try, including after a
            // successful rename.
            try {
                writer.close();
            } catch (Exception e) {
                // 任何异常都不影响继续操作
            }
        }
    }

    /**
     * 读快照文件并写入 entries
     * 读取的是构造时传入的快照文件
     */
    private void readCache() {
        if (cancelled) {
            return;
        }

        // 快照文件
        BufferedReader reader = null;

        // A missing snapshot leaves reader null; the first readLine then throws, cachedRoot
        // becomes null, the loop below ends at once and no snapshot items are added.
        try {
            reader = new BufferedReader(new FileReader(cacheFile));
        } catch (Exception e) {
            // 打开失败时 reader 为 null
        }

        // 读取起始行(即快照时使用的目录名)
        String line;

        // The first line holds the root path that writeIndex wrote; a blank first line is stored
        // as null.
        try {
            line = reader.readLine();

            if (StringUtils.isBlank(line)) {
                cachedRoot = null;
            } else {
                cachedRoot = line;
            }
        } catch (Exception e) {
            cachedRoot = null;
        }

        String filePath, fileName;
        String[] fields;
        long modified, size;
        FileItem entry;

        // Reads until end of file or the first read error, skipping blank and malformed lines.
        for (; ; ) {
            try {
                line = reader.readLine();

                if (line == null) {
                    break;
                }
            } catch (Exception e) {
                break;
            }

            if (cancelled) {
                // 取消时关闭文件后直接返回，不再排序
                try {
                    reader.close();
                } catch (Exception e) {
                    // 任何异常都不影响继续操作
                }
                return;
            }

            if (StringUtils.isBlank(line)) {
                continue;
            }

            // 每一行文本依次为：父目录名|文件名|修改时间|文件大小
            // 例：/sdcard/DCIM|a.jpg|1234567890000|1024
            fields = line.split("\\|");

            // split drops trailing empty strings, so a line such as "a|b||" yields two fields and
            // is skipped.
            if (fields == null || fields.length < 4) {
                continue;
            }

            filePath = fields[0];

            if (StringUtils.isBlank(filePath)) {
                continue;
            }

            fileName = fields[1];

            if (StringUtils.isBlank(fileName)) {
                continue;
            }

            // 解析失败时取 0
            modified = StringUtils.parseLongOr(fields[2], 0L);
            size = StringUtils.parseLongOr(fields[3], 0L);


            // Snapshot items always get type 2, which run treats as the old side of a match and,
            // when unmatched, as a removed file.
            entries.add(new FileItem(2, filePath, fileName, modified, size));
            // Publishes the parent path here, whereas writeIndex publishes the file name.
            ScanState.currentFileName = filePath;
        }

        try {
            reader.close();
        } catch (Exception e) {
            // 任何异常都不影响继续操作
        }

        // 排序是必需的
        Collections.sort(entries);
        // This relies on the sort placing equal path and name next to each other; each repeat
        // after the first is set to null, so one snapshot copy is left for matching.
        int sz = entries.size();
        FileItem previous = null;

        // 除去快照中重复的项
        for (int i = 0; i < sz; i++) {
            if (cancelled) {
                return;
            }

            entry = entries.get(i);

            // Null or blank entries are skipped without becoming previous.
            if (entry == null || StringUtils.isBlank(entry.path) || StringUtils.isBlank(entry.name)) {
                continue;
            }

            if (previous == null) {
                // 第一项没有前一项
                previous = entry;
                continue;
            }

            // Example: three snapshot copies of /a|x become x, null, null.
            if (entry.name.equals(previous.name) && entry.path.equals(previous.path)) {
                // 重复项置为 null
                entries.set(i, null);
                continue;
            }

            // 记下当前项
            previous = entry;
        }
    }

    @Override
    public final void run() {
        // A missing file argument or a blank root path aborts with code 1 before any scanning.
        if (cacheFile == null || resultFile == null || StringUtils.isBlank(rootPath)) {
            // 参数无效
            broadcast(1);
            return;
        }

        if (cacheOnly) {
            // 仅快照
            entries.clear();
            // The index goes straight into cacheFile with type 2, and no comparison is made.
            writeIndex(cacheFile, 2);

            // A cancelled snapshot sends no broadcast.
            if (cancelled) {
                return;
            }

            // 快照结束
            broadcast(2);
            return;
        }

//-------------------以下【仅】是查询结果扫描的内容
        // 先读取快照文件
        entries.clear();
        // Snapshot items are added before the latest ones. Collections.sort is stable, so for a
        // pair that compares equal the snapshot copy comes first, and the matching loop relies on
        // that when it copies lastEntry's values into entry's old fields.
        readCache();

        // 写入最新的文件索引
        writeIndex(resultFile, 3);

        // 排序是必需的
        Collections.sort(entries);
        int sz = entries.size();

        // 下面的代码会删除很多条目，保存需要的条目到新的结果列表
        final ArrayList<FileItem> listItems = new ArrayList<FileItem>();
        // The output lists hold new files (listItems), files found only in the snapshot
        // (sectionItems) and modified files (changedItems), each grouped under type 1 header items
        // that carry only a path.
        final ArrayList<FileItem> sectionItems = new ArrayList<FileItem>();
        final ArrayList<FileItem> changedItems = new ArrayList<FileItem>();

        FileItem lastEntry = null;
        FileItem entry = null;
        // Path of the last header in changedItems, so consecutive changed files in one folder
        // share a single header.
        String lastParentPathForChangedItems = null;

        // 排序后相同的文件相邻，可以直接比较当前和上一项
        for (int i = 0; i < sz; i++) {
            if (cancelled) {
                return;
            }

            entry = entries.get(i);

            if (entry == null || StringUtils.isBlank(entry.path) || StringUtils.isBlank(entry.name)) {
                continue;
            }

            if (lastEntry == null) {
                // 第一项没有前一项
                lastEntry = entry;
                continue;
            }

            // Both copies are nulled, so neither counts as new or removed. Example: old copy at
            // time 1000 with size 10 and new copy at 2000 with size 10 differ in time, so entry
            // goes to changedItems with oldLastModified 1000 and oldSize 10.
            if (entry.name.equals(lastEntry.name) && entry.path.equals(lastEntry.path)) {
                // 快照和最新索引中都有的文件，不计入新增或删除
                entries.set(i, null);
                entries.set(i - 1, null);

                // 文件的修改时间或大小不同就是被修改过的文件
                if (entry.modified != lastEntry.modified || entry.size != lastEntry.size) {
                    // 如果文件父目录不同，先记一笔
                    if (!StorageUtils.isPathPrefix(entry.path, lastParentPathForChangedItems)) {
                        changedItems.add(new FileItem(1, entry.path, null, 0L, 0L));
                        lastParentPathForChangedItems = entry.path;
                    }

                    entry.oldLastModified = lastEntry.modified;
                    entry.oldSize = lastEntry.size;

                    // The MIME type comes from the full path of the current file.
                    entry.mimeType = MimeTypes.getMimeType(new File(entry.path, entry.name));

                    changedItems.add(entry);

                    ScanState.currentFileName = entry.name;
                }
            }

            // 记下当前项
            lastEntry = entry;
        }

        // Only set was used, so the size is unchanged; nulls mark items already consumed.
        sz = entries.size();
        entry = null;

        String lastPathForListItems = null, lastPathForSectionItems = null;

        for (int i = 0; i < sz; i++) {
            if (cancelled) {
                return;
            }

            // set returns the old element and clears the slot, so entries drops its references as
            // the loop goes.
            entry = entries.set(i, null);

            if (entry == null || StringUtils.isBlank(entry.path) || StringUtils.isBlank(entry.name)) {
                continue;
            }

            // 类型 3 是只在最新索引中出现的文件，即新建的文件
            if (entry.index == 3) {
                // 先保存项目的父目录
                if (!StorageUtils.isPathPrefix(entry.path, lastPathForListItems)) {
                    listItems.add(new FileItem(1, entry.path, null, 0L, 0L));
                    lastPathForListItems = entry.path;
                }

                entry.mimeType = MimeTypes.getMimeType(new File(entry.path, entry.name));
                listItems.add(entry);
            } else {
                // Any remaining item that is not type 3 came from the snapshot and had no match in
                // the latest scan, so the file no longer exists; these items get no MIME type.
                if (!StorageUtils.isPathPrefix(entry.path, lastPathForSectionItems)) {
                    sectionItems.add(new FileItem(1, entry.path, null, 0L, 0L));
                    lastPathForSectionItems = entry.path;
                }

                sectionItems.add(entry);
            }

            ScanState.currentFileName = entry.name;
        }

        entries.clear();

        // A cancel at this point discards the results without updating any adapter or
        // broadcasting.
        if (cancelled) {
            listItems.clear();
            sectionItems.clear();
            changedItems.clear();
            return;
        }

        // mainHandler is bound to the Looper of the thread that first initialized FileScanner, and
        // BackgroundService creates it in onStartCommand on the main thread, so the adapters are
        // filled and broadcast 3 is sent there.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                // 设置结果列表
                ListAdapter.getInstance().setItems(listItems);
                // 设置结果对比
                SectionAdapter.getInstance().setItems(sectionItems);
                // 设置改动项目
                GridAdapter.getInstance().setItems(changedItems);
                // 发送结束消息
                FileScanner.this.broadcast(3);
            }
        }, 0L);
    }

//---------------------------------------------------------------------------------------------------------------------

    /**
     * 在主线程更新UI
     */
    private static final Handler mainHandler = new Handler();
}
