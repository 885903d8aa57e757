/*
 * Grid view that measures itself tall enough to show every row instead of scrolling within a
 * bounded height, with a public flag that is true from a measure pass until the next layout.
 */
package com.jx.market.common.hipermission;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 重新计算GridView 大小.<br>
 */
public class WrapHeightGridView extends GridView {
    public boolean isOnMeasure;

    public WrapHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public WrapHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrapHeightGridView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        isOnMeasure = true;
        // Integer.MAX_VALUE >> 2 fits the 30-bit size field of a measure spec, and AT_MOST lets
        // the grid grow to its full content height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        isOnMeasure = false;
        super.onLayout(changed, l, t, r, b);
    }
}
