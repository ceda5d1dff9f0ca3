/*
 * Animates a view's layout height from fromHeight to toHeight over 300 ms by rewriting its
 * LayoutParams height on each frame and requesting layout.
 */
package com.quavatra.base.view.anim;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * 把 View 的高度从 fromHeight 渐变到 toHeight
 */
public class ViewExpandAnimation extends Animation {

    private final View view;
    private final int fromHeight;
    private final int toHeight;

    public ViewExpandAnimation(View view, int fromHeight, int toHeight) {
        this.view = view;
        this.fromHeight = fromHeight;
        this.toHeight = toHeight;
        setDuration(300);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        super.applyTransformation(interpolatedTime, t);
        // Linear in interpolatedTime: going from 0 to 200, time 0.5 gives 100. The cast truncates,
        // and the final frame at time 1 sets exactly toHeight.
        view.getLayoutParams().height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    @Override
    public boolean willChangeBounds() {
        // Tells the animation framework that the view's bounds change during the run.
        return true;
    }
}
