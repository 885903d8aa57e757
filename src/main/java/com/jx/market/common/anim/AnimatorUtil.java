package com.jx.market.common.anim;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;

/**
 * Slides a view (the floating download button) out below its place and back.
 */
public class AnimatorUtil {

    private static final long DURATION = 300;

    private static final FastOutSlowInInterpolator INTERPOLATOR = new FastOutSlowInInterpolator();

    /**
     * Slides the view back to its place.
     */
    public static void translateShow(View view, ViewPropertyAnimatorListener listener) {
        view.setVisibility(View.VISIBLE);
        ViewCompat.animate(view)
                .translationY(0)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(listener)
                .start();
    }

    /**
     * Slides the view down by its height plus its bottom margin, so that it leaves the screen.
     */
    public static void translateHide(View view, ViewPropertyAnimatorListener listener) {
        int distance = view.getHeight();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp instanceof ViewGroup.MarginLayoutParams) {
            distance += ((ViewGroup.MarginLayoutParams) lp).bottomMargin;
        }
        ViewCompat.animate(view)
                .translationY(distance)
                .setDuration(DURATION)
                .setInterpolator(INTERPOLATOR)
                .setListener(listener)
                .start();
    }
}
