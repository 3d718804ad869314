/*
 * Animates its own height between full and zero by scaling the measured height with a fraction
 * from 0 to 1. setExpanded drives that fraction with a ValueAnimator. Each frame requests a
 * layout, so onMeasure applies the new value.
 */
package com.zallevex.chromecast.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A container that folds its content away vertically (collapse) and unfolds it again (expand),
 * animating its height. Starts expanded.
 */
public class ExpandableLayout extends FrameLayout {
    private static final long DURATION = 300;
    private float fraction = 1f;
    private boolean expanded = true;
    private ValueAnimator animator;

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    private void setExpanded(boolean expand) {
        expanded = expand;
        // Cancelling first stops the old animator from writing a stale fraction while the new one
        // runs.
        if (animator != null) {
            animator.cancel();
        }
        // Starts from the current fraction, so reversing midway continues from there. Collapsing
        // at 0.4, for example, animates 0.4 to 0, still over the full 300 ms.
        animator = ValueAnimator.ofFloat(fraction, expand ? 1f : 0f);
        animator.setDuration(DURATION);
        animator.addUpdateListener(a -> {
            fraction = (float) a.getAnimatedValue();
            // At exactly 0 the view goes GONE and takes no space; any value above 0 makes it
            // visible again.
            setVisibility(fraction == 0f ? GONE : VISIBLE);
            requestLayout();
        });
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Children are measured at full size first, then the height is scaled: a 200 px child at
        // fraction 0.5 gives 100 px.
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * fraction));
    }
}
