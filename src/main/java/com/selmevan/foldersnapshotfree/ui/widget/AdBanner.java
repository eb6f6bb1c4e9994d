/*
 * Wraps a Google Mobile Ads banner view: the constructor initializes the ads SDK when asked to and
 * always creates the banner, sized as a full banner on tablets and a standard banner otherwise.
 * attach places the banner in a FrameLayout container, fills a TextView label from two string
 * resources and then loads an ad; whenever either view is not of the expected type yet, it
 * schedules itself again after 300 ms. resume, pause and destroy pass the host's lifecycle on to
 * the banner.
 */
package com.selmevan.foldersnapshotfree.ui.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.selmevan.foldersnapshotfree.R;
import com.selmevan.foldersnapshotfree.util.Format;

public final class AdBanner
{
    private final AdView adView;

    public AdBanner(final Context context, final boolean isTablet, final boolean enableAds)
    {
        // Only the SDK setup depends on enableAds; the banner view is created either way.
        if (enableAds)
        {
            MobileAds.initialize(context, new String(new char[]{}));
        }

        adView = new AdView(context);
        adView.setAdSize(isTablet ? AdSize.FULL_BANNER : AdSize.BANNER);
        adView.setAdUnitId(new String(new char[]{}));
    }

    public final void resume()   /* 重新开始 */
    {
        if (adView == null) return;
        adView.resume();
    }

    public final void pause()   /* 暂停 */
    {
        if (adView == null) return;
        adView.pause();
    }

    public final void destroy()   /* 释放 */
    {
        if (adView == null) return;
        adView.destroy();
    }

    public final void attach(final Context context, final View adContainer, final View labelView)
    {
        if (context == null || adView == null) return;
        // Anything other than a FrameLayout, including null, counts as not ready and leads to a
        // retry.
        FrameLayout container = adContainer instanceof FrameLayout ? (FrameLayout)adContainer : null;
        // The banner is added only while it has no parent, because retries and repeated calls
        // reach this point again, and adding a view that already has a parent throws.
        if (container != null)
        {
            // 将广告添加到容器中
            if (adView.getParent() == null) container.addView(adView, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            // 显示广告容器
            container.setVisibility(View.VISIBLE);
        }
        else
        {
            // 延时重试
            adView.postDelayed(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        attach(context, adContainer, labelView);
                    }
                }, 300);
            return;
        }

        // A retry for the label also repeats the container step, which the parent check above
        // makes harmless.
        TextView textView = labelView instanceof TextView ? (TextView)labelView : null;
        if (textView != null)
        {
            // 显示广告说明文字
            textView.setText(Format.join(new CharSequence[]{
                context.getString(R.string.ub),
                context.getString(R.string.ib)
            }));
        }
        else
        {
            // 延时重试
            adView.postDelayed(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        attach(context, adContainer, labelView);
                    }
                }, 300);
            return;
        }
        /* 装载广告 */
        adView.loadAd(new AdRequest.Builder()
            .addTestDevice("").addTestDevice("").addTestDevice("").build());
    }
}
