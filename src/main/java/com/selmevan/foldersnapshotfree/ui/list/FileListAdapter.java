/*
 * Backs a RecyclerView of folder headers and the file rows under them, held as one flat FileItem
 * list in which index 1 marks a header and 2 or 3 a file. create hands out one shared instance per
 * type, and setup swaps in the inflater and click listeners, so every list of the same type shares
 * the same items. setItems installs the full list, filter narrows the visible list by MIME type,
 * and setComparator re-sorts the files inside each header's group; each of them redraws the whole
 * list after changing state. Binding wires header and file views to the listeners and tags each
 * view with its FileItem so the click handlers can read it back.
 */
package com.selmevan.foldersnapshotfree.ui.list;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.selmevan.foldersnapshotfree.R;
import com.selmevan.foldersnapshotfree.model.FileItem;
import com.selmevan.foldersnapshotfree.util.Format;
import com.selmevan.foldersnapshotfree.util.ImageLoader;
import com.selmevan.foldersnapshotfree.util.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/* 列表适配器基类 */

public abstract class FileListAdapter extends RecyclerView.Adapter
{
    /**
     * Set by setup and attached in bindHolder: header expand icons get the first listener, and
     * file thumbnails get the other two.
     */
    private View.OnClickListener headerClickListener;
    private View.OnClickListener itemClickListener;
    private View.OnLongClickListener itemLongClickListener;

    private LayoutInflater inflater;
    /**
     * allItems is the full list given to setItems; visibleItems is what the RecyclerView shows,
     * and it is the same list object whenever no filter applies, which setComparator relies on.
     */
    private ArrayList<FileItem> allItems, visibleItems;

    /**
     * The active MIME filter, or null when everything is shown.
     */
    private String filter;
    /**
     * Sorts files within each group; null leaves the order untouched.
     */
    private Comparator comparator;

    /* 获取或创建适配器实例 */
    public static final FileListAdapter create(int type, Context context, View.OnClickListener headerClickListener, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener)
    {
        // Types 0, 1 and 2 map to the three singleton adapters; any other value, such as the -1
        // FileListFragment uses when arguments are missing, returns null and the RecyclerView gets
        // no adapter.
        if (type == 0)
        {
            return ListAdapter.getInstance().setup(
                context, headerClickListener, itemClickListener, itemLongClickListener);
        }
        else if (type == 1)
        {
            return SectionAdapter.getInstance().setup(
                context, headerClickListener, itemClickListener, itemLongClickListener);
        }
        else if (type == 2)
        {
            return GridAdapter.getInstance().setup(
                context, headerClickListener, itemClickListener, itemLongClickListener);
        }
        return null;
    }

    /* 分类排序列表 */
    private final ArrayList<FileItem> sortSections(ArrayList<FileItem> items, Comparator comp)
    {
        // With no list or no comparator, the same list object comes back unsorted.
        if (items == null || comp == null) return items;

        ArrayList<FileItem> sorted = new ArrayList<FileItem>();

        /* 在尾部添加哨兵 */
        int idx = items.size();
        // toArray into an array one slot longer than the list leaves a free slot at the end; it
        // gets a header item so the last group is flushed by the loop like any other.
        FileItem[] itemArr = items.toArray(new FileItem[idx + 1]);
        itemArr[idx] = new FileItem(1, null, null, 0, 0);

        //分组排序, 将项目分成多组, 每组由一个头项目和若干个文件项目组成; 头项目作为每组的结束标记;
        /* 跟踪每组的起始索引 */
        int startIndex = -1;
        int itemLength = itemArr.length;

        // Example: [H1, f3, f1, H2, f2] with a name comparator: H1 is added at i=0, H2 at i=3
        // first sorts and adds f1 and f3 and then itself, and the sentinel at i=5 sorts and adds
        // f2 but is not added itself, giving [H1, f1, f3, H2, f2].
        for (int i = 0; i < itemLength; i++)
        {
            FileItem item = itemArr[i];
            // Files are only gathered by index range here; they are emitted when the next header
            // closes their group.
            if (item == null ||
                item.index == 2 ||
                item.index == 3)
            {
                // 跳过空项目和文件项目
                continue;
            }
            //当前项目是一个新组的起始
            if (startIndex < 0)
            {
                //不是最后一个, 就给列表添加这项, 否则放弃当前项目
                if (i < idx) sorted.add(item);
            }
            //当前项目不是一个新组的起始
            else if (i < ++startIndex)
            {
                //不是最后一个, 就给列表添加这项, 否则放弃当前项目
                if (i < idx) sorted.add(item);
            }
            else
            {
                /* 对一个分组中的项目排序 */
                Arrays.sort(itemArr, startIndex, i, comp);
                /* 添加分组中的项目 */
                for (; startIndex < i; startIndex++)
                {
                    // The range from just after the previous header up to this one now holds that
                    // group's files in comparator order; two adjacent headers give an empty range
                    // and add nothing.
                    sorted.add(itemArr[startIndex]);
                }
                //不是最后一个, 就给列表添加这项, 否则放弃当前项目
                if (i < idx) sorted.add(item);
            }
            //重置当前分组的起始索引
            startIndex = i;
        }
        // When sorting happens, the result is a new list and the input list keeps its order,
        // because only the array copy was sorted.
        return sorted;
    }

    /* 获取项目的数量 */
    @Override
    public final int getItemCount()
    {
        // Counts headers and files alike, from the visible list only.
        return visibleItems == null ? 0 : visibleItems.size();
    }

    /* 获取项目的类型 */
    @Override
    public final int getItemViewType(int position)
    {
        FileItem item = getItem(position);
        // A missing item reports type 1, the header type, so it gets the header layout.
        return item == null ? 1 : item.index;
    }

    /* 设置项目缓存视图 */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    {
        bindHolder((FileViewHolder)holder, position);
    }

    /* 创建VH */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return inflateHolder(parent, viewType);
    }

    /* 停止项目动画 */
    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder)
    {
        // Cancels the holder's pending auto-collapse and hides its size and date views before the
        // holder is reused.
        stopHolderAnimation((FileViewHolder)holder);
    }

    /* 重置holder */
    public void stopHolderAnimation(FileViewHolder holder)
    {
        if (holder.animator != null) holder.animator.reset();
    }

    /* 设置参数 */
    public final FileListAdapter setup(Context context, View.OnClickListener headerClickListener, View.OnClickListener itemClickListener, View.OnLongClickListener itemLongClickListener)
    {
        // A null context keeps the earlier inflater and listeners and still returns this.
        if (context == null) return this;
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call replaces the listeners, so the shared instance calls only those from the last
        // fragment that set it up.
        this.headerClickListener = headerClickListener;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
        return this;
    }

    public final FileViewHolder inflateHolder(ViewGroup parent, int viewType)
    {
        // Before any successful setup there is no inflater, so null is returned.
        if (inflater == null) return null;
        // Headers (view type 1) use layout c; every other type uses layout a.
        return new FileViewHolder(
            inflater.inflate(viewType == 1 ? R.layout.c : R.layout.a, parent, false));
    }

    public final void bindHolder(FileViewHolder holder, int position)
    {
        if (holder == null) return;
        FileItem item = getItem(position);
        if (item == null) return;
        // Header rows show the folder path, and the expand icon carries the item under R.id.aq,
        // the key HeaderClickListener reads.
        if (item.index == 1)
        {
            if (holder.nameText != null)
            {
                holder.nameText.setText(item.path);
            }
            if (holder.expandIcon != null)
            {
                holder.expandIcon.setOnClickListener(headerClickListener);
                holder.expandIcon.setTag(R.id.aq, item);
            }
        }
        else
        {
            if (holder.nameText != null)
            {
                holder.nameText.setText(item.name);
            }
            if (holder.sizeText != null)
            {
                holder.sizeText.setText(Format.formatSize(item.size));
            }
            if (holder.dateText != null)
            {
                holder.dateText.setText(Format.formatDateTime(item.modified));
            }
            // The thumbnail carries the item under R.id.m, the key the item click and long-click
            // listeners read.
            if (holder.thumbnail != null)
            {
                holder.thumbnail.setOnClickListener(itemClickListener);
                holder.thumbnail.setOnLongClickListener(itemLongClickListener);
                holder.thumbnail.setTag(R.id.m, item);
            }
            if (holder.clickArea != null)
            {
                // The holder itself handles this click by toggling its size and date views.
                holder.clickArea.setOnClickListener(holder);
            }
            // The image path is the folder path joined with the file name, the same way the click
            // listeners build the file URI.
            ImageLoader.getInstance().display(holder.thumbnail,
                new File(item.path, item.name).getPath(), item.mimeType, false);
        }
    }

    /* 设置过滤器 */
    public final void filter(String filter, boolean prefix)
    {
        // There is nothing to filter until setItems has supplied a list.
        if (allItems == null) return;

        if (StringUtils.isBlank(filter))    //空过滤器
        {
            /* 取消过滤 */
            this.filter = null;
            visibleItems = allItems;
        }
        else
        {
            ArrayList<FileItem> origin = allItems;
            ArrayList<FileItem> target = new ArrayList<FileItem>(origin.size());
            /* 遍历全部项目 */
            int i = origin.size() - 1, fileCount = 0;
            for ( ; i > -1; i--)
            {
                FileItem item = origin.get(i);
                if (item == null) continue;
                /* 对文件进行过滤 */
                if (item.index == 2 ||
                    item.index == 3)
                {
                    // prefix true matches MIME types that start with the filter, and false
                    // requires an exact match; files with a blank MIME type never match.
                    if (!StringUtils.isBlank(item.mimeType) &&
                        (prefix ? item.mimeType.startsWith(filter)
                            : item.mimeType.equals(filter)))
                    {
                        //符合条件的文件添加到过滤后的列表中
                        target.add(0, item);
                        //累加文件数量
                        fileCount++;
                    }
                }
                else
                {
                    //含有符合条件文件的目录添加到过滤后的列表中
                    if (fileCount > 0) target.add(0, item);
                    //重置文件数量
                    fileCount = 0;
                }
            }

            //无改动过滤器就不要设置
            if (target.size() == origin.size())
            {
                //取消过滤
                filter = null;
                // If nothing was removed, the filter is dropped and the full list stays visible as
                // the same object, so getFilter returns null and setComparator treats the list as
                // unfiltered.
                target = origin;
            }
            this.filter = filter;
            visibleItems = target;
        }
        //重绘列表视图
        super.notifyDataSetChanged();
    }

    /* 获取文件项目的数量 */
    public final int countEntries()
    {
        // Counts only file items (index 2 or 3) in the visible list, skipping headers and nulls.
        ArrayList<FileItem> items = visibleItems;
        if (items == null) return 0;
        int counter = 0;
        int itemCount = items.size();
        for (int i = 0; i < itemCount; i++)
        {
            FileItem item = items.get(i);
            if (item != null &&
                (item.index == 2 ||
                    item.index == 3))
            {
                counter++;
            }
        }
        return counter;
    }

    /* 获取项目（含头项目） */
    public final FileItem getItem(int position)
    {
        // A missing list or an out-of-range position gives null instead of throwing.
        return visibleItems == null ? null : (-1 < position &&
                position < visibleItems.size()
                ? visibleItems.get(position) : null);
    }

    /* 判断是否是头项目 */
    public final boolean isHeader(int position)
    {
        FileItem item = getItem(position);
        // Null items count as headers, so out-of-range positions also report true.
        return item == null || item.index == 1;
    }

    /* 设置列表 */
    public final void setItems(ArrayList<FileItem> items)
    {
        // Shares the caller's list object rather than copying it, and clears any filter and
        // comparator.
        filter = null;
        comparator = null;
        allItems = items;
        visibleItems = items;
        //重绘列表视图
        super.notifyDataSetChanged();
    }

    /* 获取比较器 */
    public final Comparator getComparator()
    {
        return comparator;
    }

    /* 设置比较器 */
    public final void setComparator(Comparator comp)
    {
        // When unfiltered, the visible list must stay the same object as allItems, so it is
        // pointed at the sorted result instead of being sorted again; otherwise both lists are
        // sorted separately. A null comparator leaves both orders unchanged but is still stored.
        if (visibleItems == allItems)
        {
            comparator = comp;
            allItems = sortSections(allItems, comparator);
            visibleItems = allItems;
        }
        else
        {
            comparator = comp;
            allItems = sortSections(allItems, comparator);
            visibleItems = sortSections(visibleItems, comparator);
        }
        //重绘列表视图
        super.notifyDataSetChanged();
    }

    /* 获取过滤器 */
    public final String getFilter()
    {
        return filter;
    }
}
