/*
 * Fades ViewPager pages by their position. A page fully off-screen is transparent, the current
 * page and the page moving out to the left stay opaque, and the page on the right fades in as it
 * slides.
 */
package com.jx.market.ui.v2.util;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class DepthPageTransformer  implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.75f;

    public void transformPage(View view, float position) {
        if (position < -1) {
            view.setAlpha(0);
        } else if (position <= 0) {
            view.setAlpha(1);
        } else if (position <= 1) {
            // For example, position 0.25 is a page a quarter of the way off to the right, and it
            // gets alpha 0.75.
            view.setAlpha(1 - position);
        } else {
            view.setAlpha(0);
        }
    }
}
