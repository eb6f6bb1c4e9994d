/*
 * Shows or hides a list of views one after another with fade animations, optionally scaled, and
 * can rotate a separate indicator view along with them. setExpanded records the target state and
 * starts the first view's animation; each animation end calls advance, which fixes that view's
 * visibility and starts the next, until the index leaves the list and the animating flag clears.
 * Expanding runs from the last added view to the first, and collapsing runs from the first to the
 * last. toggle can also post a delayed message whose handler collapses the views after the hold
 * delay. While a run is in progress, setExpanded, addView and setIndicatorView are ignored.
 */
package com.selmevan.foldersnapshotfree.ui.widget;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

import java.util.ArrayList;

/* 动画切换器 */
public final class ViewCycler implements Animation.AnimationListener
{
    private final ArrayList<View> views  = new ArrayList<View>();
    /**
     * The no-argument Handler binds to the Looper of the creating thread, so this class must be
     * built on a thread that has one, such as the main thread; message 0x7BC collapses the views.
     */
    private final Handler      handler   = new Handler()
    {
        @Override
        public final void handleMessage(Message msg)
        {
            if (msg == null) return;
            switch (msg.what)
            {
                case 0x7BC:
                {
                    setExpanded(false);
                } break;
            }
        }
    };

    private final long      showDuration;   /* 显示动画时长 */
    private final long      hideDuration;   /* 隐藏动画时长 */
    private final long      holdDelay;      /* 视图保持时长 */
    private       boolean   scaleEnabled;   /* 是否允许缩放动画 */

    private View    indicatorView;          /* 指示器视图 */
    private int     index;                  /* 当前视图索引 */

    private boolean animating;              /* 动画进行中 */
    private boolean expanded;               /* 视图展开状态 */

    /* scaleEnabled: 是否允许缩放动画 */
    public ViewCycler(long showDuration, long hideDuration, long holdDelay, boolean scaleEnabled)
    {
        // Durations are clamped to 30 to 1000 ms and the hold delay to 1500 to 3000 ms; for
        // example (10, 50, 5000) becomes 30, 50 and 3000.
        this.showDuration = showDuration < 30 ? 30 : (showDuration > 1000 ? 1000 : showDuration);
        this.hideDuration = hideDuration < 30 ? 30 : (hideDuration > 1000 ? 1000 : hideDuration);
        this.holdDelay = holdDelay < 1500 ? 1500 : (holdDelay > 3000 ? 3000 : holdDelay);
        this.scaleEnabled = scaleEnabled;
        expanded = false;
        animating = false;
        // -1 means no view is being animated.
        index = -1;
    }

    /* 展开和收起 */
    public final void toggle(boolean keepAlive)
    {
        if (expanded)
        {
            setExpanded(false);
        }
        else
        {
            setExpanded(true);
            // Any earlier pending collapse is removed first, so the hold delay counts from the
            // latest expand.
            if (keepAlive)
            {
                // 设置延时收起
                handler.removeMessages(0x7BC);
                handler.sendEmptyMessageDelayed(0x7BC, holdDelay);
            }
        }
    }

    /* 重置 */
    public final void reset()
    {
        // Drops pending collapse messages and hides every view at once, without animating.
        if (handler != null)
        {
            handler.removeCallbacksAndMessages(null);
        }
        for (int i = views.size() - 1; i > -1; i--)
        {
            View view = views.get(i);
            if (view == null) continue;
            view.setVisibility(View.GONE);
        }
    }

    /* 展开或收起 */
    public final void setExpanded(boolean value)
    {
        // Requests made during a run, or for the state already held, are dropped.
        if (animating || expanded == value) return;
        animating = true;

        /* 设置状态 */
        expanded = value;
        /* 设置索引 */
        index = expanded ? views.size() - 1 : 0;

        /* 开始动画 */
        animateAt(index);
        animateIndicator();
    }

    /* 添加视图 */
    public final void addView(View view)
    {
        // Nulls and duplicates are ignored, and the list cannot change while a run is in progress.
        if (animating || view == null || views.contains(view)) return;
        views.add(view);
    }

    /* 更新指示器 */
    public final void setIndicatorView(View value)
    {
        // A view that is already being cycled cannot also be the indicator.
        if (animating || value == null || views.contains(value)) return;
        indicatorView = value;
    }

    /* 动画结束状态 */
    @Override
    public final void onAnimationEnd(Animation anim)
    {
        // Only the fade sets use this listener; the indicator rotation has none, so each change
        // drives a single chain of advance calls.
        advance();
    }

    /* 动画开始状态 */
    @Override
    public final void onAnimationStart(Animation anim)
    {
        /* Nothing */
    }

    /* 动画重复状态 */
    @Override
    public final void onAnimationRepeat(Animation anim)
    {
        /* Nothing */
    }

    private final void advance()
    {
        // An index outside the list means the run is already over.
        if (index < 0 || index > views.size() - 1) return;
        // A view's final visibility is set only after its animation ends, so a collapsing view
        // stays on screen while it fades.
        View view = views.get(index);
        if (view == null) return;

        /* 更新视图状态 */
        view.setVisibility(expanded ? View.VISIBLE : View.GONE);

        /* 累加索引 */
        index = expanded ? index - 1 : index + 1;

        /* 执行动画 */
        animateAt(index);
    }

    /* 开始某个动画 */
    private final void animateAt(int index)
    {
        // Running off either end of the list is how a run finishes and frees the cycler for the
        // next request.
        if (index < 0 || index > views.size() - 1)
        {
            animating = false;
            return;
        }

        View view = views.get(index);
        if (view == null) return;

        // A GONE view is first made INVISIBLE so it takes up layout space and can play its fade-in
        // before advance makes it VISIBLE.
        if (expanded && view.getVisibility() == View.GONE)
        {
            view.setVisibility(View.INVISIBLE);
        }

        /* 执行动画 */
        view.startAnimation(expanded ? createFade(true, showDuration) : createFade(false, hideDuration));
    }

    /* 淡入淡出+缩放动画 */
    private final Animation createFade(boolean expand, long duration)
    {
        // true makes the set's children share the one interpolator set below.
        AnimationSet animations = new AnimationSet(true);

        AlphaAnimation fadeAnim = new AlphaAnimation(expand ? 0f : 1f, expand ? 1f : 0f);
        fadeAnim.setDuration(duration);
        fadeAnim.setRepeatCount(0);
        fadeAnim.setStartOffset(0);
        animations.addAnimation(fadeAnim);
        //动画效果：从大到小或者反过来
        if (scaleEnabled)
        {
            // Scaling pivots on the view's centre, growing from nothing when expanding and
            // shrinking to nothing when collapsing.
            ScaleAnimation scaleAnim = new ScaleAnimation(
                expand ? 0f : 1f, expand ? 1f : 0f,
                expand ? 0f : 1f, expand ? 1f : 0f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
            scaleAnim.setDuration(duration);
            scaleAnim.setRepeatCount(0);
            scaleAnim.setStartOffset(0);
            animations.addAnimation(scaleAnim);
        }

        animations.setInterpolator(new AccelerateInterpolator());
        // No fill-after is set, so the end state comes from the visibility that advance applies.
        animations.setAnimationListener(this);

        return animations;
    }

    /* 开始指示动画 */
    private final void animateIndicator()
    {
        if (indicatorView == null) return;
        /* 执行动画 */
        indicatorView.startAnimation(expanded ? createRotation(true, showDuration) : createRotation(false, hideDuration));
    }

    /* 旋转动画 */
    private final Animation createRotation(boolean expand, long duration)
    {
        /* 0→45和45→0 */
        RotateAnimation rotateAnim = new RotateAnimation(expand ? 0f : 45f,
            expand ? 45f : 0f,
            Animation.RELATIVE_TO_SELF, 0.5f,
            Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnim.setDuration(duration);
        rotateAnim.setRepeatCount(0);
        rotateAnim.setStartOffset(0);
        // Keeps the indicator at its end angle, 45 degrees while expanded, instead of snapping
        // back.
        rotateAnim.setFillAfter(true);
        rotateAnim.setInterpolator(new AccelerateInterpolator());

        return rotateAnim;
    }
}
