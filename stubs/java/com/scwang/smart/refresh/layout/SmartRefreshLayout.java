// Stand-in for SmartRefreshLayout (com.scwang.smart.refresh.layout.SmartRefreshLayout). The served
// versions lack the OffsetListener that the app uses. This one is a FrameLayout that keeps the listener;
// it has no pull-to-refresh gesture, so the content never moves and the listener is never called.
package com.scwang.smart.refresh.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class SmartRefreshLayout extends FrameLayout {

    private OffsetListener mOffsetListener;

    public SmartRefreshLayout(Context context) {
        super(context);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOffsetListener(OffsetListener listener) {
        mOffsetListener = listener;
    }

    /**
     * Told how far the content is moved while a header or footer is pulled out.
     */
    public interface OffsetListener {
        void offset(boolean moveUpOrDown, int y);
    }
}
