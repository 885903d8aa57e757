/*
 * Slides the attached view off the bottom edge when nested content scrolls one way, and back when
 * it scrolls the other way, by animating translationY between 0 and the view's height. It only
 * reacts to vertical nested scrolls and never fills in consumed, so the scrolling content still
 * gets the full distance.
 */
package com.jx.market.ui.v2.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.ViewCompat;

public class BottomNavigationBehavior extends CoordinatorLayout.Behavior<View> {

    /**
     * Each animator is built on first use and then reused, so its end value keeps the child height
     * measured at that moment, e.g. 56 px.
     */
    private ObjectAnimator outAnimator;
    private ObjectAnimator inAnimator;

    public BottomNavigationBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        if (dy > 0) {// 向下滑动
            if (outAnimator == null) {
                outAnimator = ObjectAnimator.ofFloat(child, "translationY", 0, child.getHeight());
                outAnimator.setDuration(200);
            }
            // Starts only from the fully shown position and only when not already running, so a
            // stream of scroll events does not restart the slide halfway.
            if(!outAnimator.isRunning() && child.getTranslationY() <= 0){
                outAnimator.start();
            }
        } else if (dy < 0) {
            if (inAnimator == null) {
                inAnimator = ObjectAnimator.ofFloat(child, "translationY", child.getHeight(), 0);
                inAnimator.setDuration(200);
            }
            if(!inAnimator.isRunning() && child.getTranslationY() >= child.getHeight()){
                inAnimator.start();
            }
        }
    }

    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild, View target, int axes) {
        //确定所提供的滚动轴是否有效, 如果返回true，说明已准备好接受接下来的滑动
        return axes == ViewCompat.SCROLL_AXIS_VERTICAL;
    }

}
