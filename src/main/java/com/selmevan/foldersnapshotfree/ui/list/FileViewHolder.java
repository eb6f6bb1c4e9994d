/*
 * Caches the views of one list row and owns a ViewCycler that fades the date and size views in and
 * out when the row's click area is tapped. Views missing from the inflated layout come back null,
 * which is why bindHolder checks each one.
 */
package com.selmevan.foldersnapshotfree.ui.list;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selmevan.foldersnapshotfree.R;
import com.selmevan.foldersnapshotfree.ui.widget.ViewCycler;

/* 文件缓存视图 */
public final class FileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener
{
    /* 视图组件 */
    public final ImageView thumbnail;   /* 文件缩略图 */
    public final ImageView expandIcon;  /* 目录展开图标 */
    public final TextView  nameText;    /* 显示文件名 */
    public final TextView  sizeText;    /* 显示文件大小 */
    public final TextView  dateText;    /* 显示文件日期 */

    //点击项目后展开, 再次点击后收起, 每次点动画逻辑都一样
    public final ViewCycler  animator;  /* 显示文件大小和日期 */

    public final View clickArea;        /* 点击这里展开文件信息 */

    public FileViewHolder(View itemView)
    {
        super(itemView);
        //实例化组件
        thumbnail  = (ImageView) itemView.findViewById(R.id.m);
        expandIcon = (ImageView) itemView.findViewById(R.id.aq);
        nameText   = (TextView) itemView.findViewById(R.id.d);
        sizeText   = (TextView) itemView.findViewById(R.id.h);
        dateText   = (TextView) itemView.findViewById(R.id.k);
        clickArea  = itemView.findViewById(R.id.g);

        // 30 ms to show, 50 ms to hide and 2500 ms before an automatic collapse, all inside
        // ViewCycler's clamps, so they are used as given.
        animator = new ViewCycler(30, 50, 2500, false);
        //将显示项目依次添加到动画请求列表中
        animator.addView(dateText);
        // Expanding reveals the last added view first, so size appears before date, and collapsing
        // hides date first; null views from the header layout are ignored by addView.
        animator.addView(sizeText);
        //重置动画
        animator.reset();
    }

    @Override
    public final void onClick(View v)
    {
        if (animator == null) return;
        //显示/隐藏项目
        animator.toggle(true);
    }
}
