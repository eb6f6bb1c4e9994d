/*
 * Shows one file list as a grid whose column count comes from the screen width, with headers
 * spanning a full row. The adapter type travels in the fragment arguments from newInstance to
 * onCreateView, which passes it to FileListAdapter.create together with the click listeners
 * defined here. Those listeners read the FileItem that bindHolder tagged onto the clicked view and
 * then open, view or share it through IntentHelper. The layout manager's scroll state is saved in
 * onSaveInstanceState and restored in onActivityCreated, which runs after onCreateView has built
 * the RecyclerView. Image loading pauses while the list scrolls and resumes once it stops.
 */
package com.selmevan.foldersnapshotfree.ui.list;

import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.selmevan.foldersnapshotfree.R;
import com.selmevan.foldersnapshotfree.model.FileItem;
import com.selmevan.foldersnapshotfree.util.ImageLoader;
import com.selmevan.foldersnapshotfree.util.IntentHelper;

import java.io.File;

public final class FileListFragment extends Fragment
{
    /**
     * Set in onCreateView; the span lookup and the scroll save and restore read it and do nothing
     * while it is null.
     */
    private RecyclerView recyclerView;

    /* 新建Fragment实例 */
    public static final Fragment newInstance(int adapterType)
    {
        // The type is kept in the arguments bundle so it survives the system recreating the
        // fragment.
        Bundle args = new Bundle();
        args.putInt("ADAPTER_TYPE", adapterType);
        Fragment fragment = new FileListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.u, null);

        /* 获取创建参数 */
        Bundle args = getArguments();
        // Missing arguments give -1, for which create returns no adapter.
        int type = args == null ? -1 : args.getInt("ADAPTER_TYPE", -1);

        // 设置布局
        int spanCount = computeSpanCount();
        final GridLayoutManager manager = new GridLayoutManager(getContext(), spanCount);
        // Returns child views to the shared recycled pool when the RecyclerView is detached from
        // its window.
        manager.setRecycleChildrenOnDetach(true);
        // Headers take the whole row, and files take one cell each.
        manager.setSpanSizeLookup(new FullSpanLookup(spanCount));

        // 设置列表性能
        recyclerView = (RecyclerView) view.findViewById(R.id.b);
        // The adapter is a shared singleton, so this call points its inflater and listeners at
        // this fragment.
        recyclerView.setAdapter(FileListAdapter.create(type, getContext(), new HeaderClickListener(), new ItemClickListener(), new ItemLongClickListener()));
        recyclerView.setLayoutManager(manager);
        // Declares that adapter changes do not alter the RecyclerView's own size, so it can skip
        // re-laying itself out.
        recyclerView.setHasFixedSize(true);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addOnScrollListener(new ScrollListener());
        return view;
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // There is nothing to restore on a first creation.
        if (savedInstanceState == null) return;
        Parcelable state = savedInstanceState.getParcelable("SAVE_SCROLL_POSITION");
        /* 恢复滚动位置 */
        restoreScrollState(state);
    }

    @Override
    public final void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        if (outState == null) return;
        Parcelable scrollState = saveScrollState();
        /* 保存滚动位置 */
        outState.putParcelable("SAVE_SCROLL_POSITION", scrollState);
    }

    /* 保存滚动位置 */
    private final Parcelable saveScrollState()
    {
        if (recyclerView == null) return null;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        // Gives null when there is no view or layout manager yet.
        return manager == null ? null : manager.onSaveInstanceState();
    }

    /* 恢复滚动位置 */
    private final void restoreScrollState(Parcelable state)
    {
        if (recyclerView == null) return;
        RecyclerView.LayoutManager manager = recyclerView.getLayoutManager();
        if (manager == null) return;
        manager.onRestoreInstanceState(state);
    }

    @Override
    public final void onDestroyView()
    {
        super.onDestroyView();
    }

    /* 根据分辨率调整单元格宽度 */
    private final int computeSpanCount()
    {
        Resources res = getResources();
        DisplayMetrics metrics = res.getDisplayMetrics();
        // Without display metrics, three columns are used.
        if (metrics == null) return 3;
        // The column count is how many cells of width R.dimen.d fit across the screen, rounded
        // down: a 1080 px screen with 320 px cells gives 3. A result of 0, when a cell is wider
        // than the screen, falls back to 3.
        int columns = metrics.widthPixels / res.getDimensionPixelSize(
            R.dimen.d);
        return columns <= 0 ? 3 : columns;
    }

    /* 补满一行 */
    private final class FullSpanLookup extends GridLayoutManager.SpanSizeLookup
    {
        /**
         * The column count from onCreateView, used as the span of a header row.
         */
        private final int spanCount;

        public FullSpanLookup(int count)
        {
            spanCount = count;
        }

        @Override
        public final int getSpanSize(int position)
        {
            if (recyclerView == null) return 1;
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            // Header positions take spanCount columns (3 if that count is not positive) and files
            // take one; an adapter of any other class gives every position one column.
            return adapter instanceof FileListAdapter && ((FileListAdapter)adapter).isHeader(position) ? (spanCount > 0 ? spanCount : 3) : 1;
        }
    }

    /* 目录展开按钮单击 */
    private final class HeaderClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            if (view == null) return;
            Object tag = view.getTag(R.id.aq);
            if (tag instanceof FileItem)
            {
                FileItem item = (FileItem)tag;
                // Header items carry a folder path, so the path alone is opened.
                IntentHelper.openFile(getContext(), new File(item.path));
            }
        }
    }

    /* 文件或文件夹单击 */
    private final class ItemClickListener implements View.OnClickListener
    {
        @Override
        public final void onClick(View view)
        {
            if (view == null) return;
            Object tag = view.getTag(R.id.m);
            if (tag instanceof FileItem)
            {
                FileItem item = (FileItem)tag;
                // The file URI is built from the folder path plus the file name, and it is passed
                // along with the MIME type.
                Uri uri = Uri.fromFile(new File(item.path, item.name));
                IntentHelper.startViewUri(getContext(), uri, item.mimeType);
            }
        }
    }

    /* 文件或文件夹长按 */
    private final class ItemLongClickListener implements View.OnLongClickListener
    {
        @Override
        public final boolean onLongClick(View view)
        {
            if (view == null) return false;
            Object tag = view.getTag(R.id.m);
            if (tag instanceof FileItem)
            {
                FileItem item = (FileItem)tag;
                Uri uri = Uri.fromFile(new File(item.path, item.name));
                IntentHelper.shareFile(getContext(), uri, item.mimeType);
            }
            // Returns true even when no FileItem is tagged, so the long press is always consumed
            // and no click follows it.
            return true;
        }
    }

    /* 每次滑动后加载可视区域的图片 */
    private final class ScrollListener extends RecyclerView.OnScrollListener
    {
        /* 滚动状态改变 */
        @Override
        public final void onScrollStateChanged(RecyclerView recyclerView, int newState)
        {
            // Loading resumes only once scrolling has fully stopped; dragging and settling both
            // pause it.
            if (newState == RecyclerView.SCROLL_STATE_IDLE)
                ImageLoader.getInstance().resume();
            else
                ImageLoader.getInstance().pause();
        }
    }
}
