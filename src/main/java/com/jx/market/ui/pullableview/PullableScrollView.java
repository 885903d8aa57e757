/*
 * Scroll view that allows pulling down only at the top, and pulling up only at or past the bottom
 * of its first child.
 */
package com.jx.market.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class PullableScrollView extends ScrollView implements Pullable {

    public PullableScrollView(Context context) {
        super(context);
    }

    public PullableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean canPullDown() {// 滑动到顶部
        return getScrollY() == 0;
    }

    @Override
    public boolean canPullUp() {// 滑动到底部
        // Example: with a child of 1500 px and a view of 600 px, pulling up is allowed from
        // scrollY 900. A child shorter than the view gives a negative limit.
        return getScrollY() >= (getChildAt(0).getHeight() - getMeasuredHeight());
    }

}
