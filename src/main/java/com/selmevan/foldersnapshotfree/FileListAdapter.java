/*
 * ListView adapter over FileItem rows that shows a name, a formatted date and a delete icon.
 * setItems swaps in the list and the click listener and resets delete mode and selection. Each
 * icon's tag holds its row's item, so the external listener can tell which row was tapped.
 * deleteSelected deletes the selected file on disk, removes it from the list and refreshes the
 * view.
 */
package com.selmevan.foldersnapshotfree;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmevan.foldersnapshotfree.util.Format;

import java.util.ArrayList;

/**
 * 列表适配类
 */
public final class FileListAdapter extends BaseAdapter {
    /**
     * 数据列表
     */
    private ArrayList<FileItem> items;

    /**
     * 当前已选择的内容
     */
    private Object selected;

    /**
     * 点击事件监听器，外部设置
     */
    private View.OnClickListener clickListener;

    /**
     * 查询删除模式
     */
    private boolean deleteMode;

    /**
     * 设置(搜索/查询)结果列表数据
     */
    public final void setItems(ArrayList<FileItem> items, View.OnClickListener listener) {
        // The list is kept by reference, so removals in deleteSelected also change the caller's
        // list; nothing is redrawn here, so the caller must call notifyDataSetChanged.
        this.items = items;
        clickListener = listener;
        deleteMode = false;
        selected = null;
    }

    /**
     * 设置当前已选择的内容
     */
    public final void setSelected(Object selected) {
        this.selected = selected;
    }

    public final void setDeleteMode(boolean delete) {
        // Only rows bound after the change show or hide the icon; notifyDataSetChanged rebinds the
        // visible rows.
        deleteMode = delete;
    }

    /**
     * 获取删除模式
     */
    public final boolean isDeleteMode() {
        return deleteMode;
    }

    /**
     * 获取当前已选择的内容
     */
    public final Object getSelected() {
        return selected;
    }

    /**
     * 删除当前已选择的文件
     * @return 删除文件成功的标志
     */
    public final boolean deleteSelected() {
        // Returns false with nothing changed when nothing is selected, the selection is not a
        // FileItem, it has no file, or the disk delete fails; the list changes only after the file
        // is really deleted.
        Object item = getSelected();

        if (!(item instanceof FileItem)) {
            return false;
        }

        FileItem entry = (FileItem) item;

        if (entry.file == null) {
            return false;
        }

        if (!entry.file.delete()) {
            return false;
        }

        if (items != null) {
            // remove matches with equals, which FileItem does not override, so only the exact
            // selected instance is removed.
            items.remove(entry);
        }

        super.notifyDataSetChanged();

        return true;
    }

    @Override
    public final int getCount() {
        return (items == null) ? 0 : items.size();
    }

    @Override
    public final Object getItem(int i) {
        return (items == null || i < 0 || i >= items.size()) ? null : items.get(i);
    }

    @Override
    public final long getItemId(int i) {
        // Every row reports id 0.
        return 0L;
    }

    /**
     * 列表项视图持有类
     */
    private final class ViewHolder {
        public TextView nameView, dateView;
        public ImageView iconView;
    }

    @Override
    public final View getView(int i, View view, ViewGroup parent) {
        ViewHolder holder;

        // A row is inflated only when no recycled view is offered; the holder caches its child
        // views in the view's tag.
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            view = inflater.inflate(R.layout.t, parent, false);

            holder = new ViewHolder();
            view.setTag(holder);

            holder.nameView = (TextView) view.findViewById(R.id.d);
            holder.dateView = (TextView) view.findViewById(R.id.yq);
            holder.iconView = (ImageView) view.findViewById(R.id.wq);

            // The listener is attached only at inflation, so a recycled row keeps the listener
            // that was set when the row was created.
            holder.iconView.setOnClickListener(clickListener);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        Object item = getItem(i);

        if (item instanceof FileItem) {
            FileItem entry = (FileItem) item;

            holder.nameView.setText(entry.name);
            holder.dateView.setText(Format.formatDateTime(entry.lastModified));
            holder.iconView.setVisibility(deleteMode ? View.VISIBLE : View.GONE);
            // The tag is reset on every bind, so a recycled icon always refers to the item of its
            // current row.
            holder.iconView.setTag(entry);
        }

        return view;
    }
}
