// Stand-in for the SwipeBackLayout library's SwipeBackActivity (me.imid.swipebacklayout.lib.app.SwipeBackActivity),
// which no registry serves. It is an AppCompatActivity that keeps the swipe-back flag; the edge swipe
// that finishes the activity is not drawn.
package me.imid.swipebacklayout.lib.app;

import androidx.appcompat.app.AppCompatActivity;

public class SwipeBackActivity extends AppCompatActivity {

    private boolean mSwipeBackEnable = true;

    public void setSwipeBackEnable(boolean enable) {
        mSwipeBackEnable = enable;
    }
}
