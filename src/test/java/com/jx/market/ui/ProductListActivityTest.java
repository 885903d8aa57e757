/*
 * Tests the older grid of one category against served data. open starts it for category 1, and the
 * tests wait either for the grid's adapter to fill or for the no-data view. pullDown sends a down,
 * a 400-pixel move and an up to the refresh layout. With the network switched off through the
 * connectivity shadow, the refresh has to end on its failure header, and a later pull with the
 * network back has to show the six apps again.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;

import java.time.Duration;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowConnectivityManager;

/** The older product grid of one category. */
@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    private static ProductListActivity open() {
        // as ProductTabActivity opens its first tab
        Intent intent = new Intent(app(), ProductListActivity.class).putExtra("extra.category.id", "1");
        return Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
    }

    /** A finger pulls the list down from its top and lets go. */
    private static void pullDown(View layout) {
        long now = SystemClock.uptimeMillis();
        // All three events share one timestamp; the finger goes from y 10 to 410 in a single move,
        // a 400-pixel pull.
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, 410, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 410, 0));
    }

    @Test
    public void aCategoryShowsItsFirstPage() {
        AppTestSupport.serveShippedData();
        GridView grid = open().findViewById(R.id.data_list);
        // the six apps of 学习
        waitFor("the first page", () -> grid.getAdapter().getCount() == 6);
        // The adapter's items are HashMaps of product fields, and the first one's name is ABC英语.
        assertEquals("ABC英语", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("name"));
    }

    @Test
    public void aCategoryWithNoAppsSaysSo() {
        // String.replace changes every match, so every app in category 1 moves to category 2,
        // category 1 is left empty, and the no-data view must appear.
        AppTestSupport.serveEditedData(s -> s.replace("\"category\": \"1\"", "\"category\": \"2\""));
        View noData = open().findViewById(R.id.no_data);
        waitFor("the no-data text", () -> noData.getVisibility() == View.VISIBLE);
    }

    @Test
    public void aFailedRefreshEndsAndTheNextPullReloads() {
        AppTestSupport.serveShippedData();
        ProductListActivity list = open();
        GridView grid = list.findViewById(R.id.data_list);
        waitFor("the first page", () -> grid.getAdapter().getCount() == 6);
        ShadowConnectivityManager network = shadowOf(app().getSystemService(ConnectivityManager.class));
        // The current network info is kept so that it can be restored; setting null makes the
        // device appear offline.
        NetworkInfo online = app().getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        View layout = list.findViewById(R.id.refresh_view);
        pullDown(layout);
        // the layout's first child is its header
        TextView header = (TextView) ((ViewGroup) layout).getChildAt(0);
        waitFor("the refresh to end", () -> "刷新失败".equals(header.getText().toString()));

        network.setActiveNetworkInfo(online);
        // Moving the main looper's clock on by a second runs any delayed work queued after the
        // failed refresh before the second pull.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        pullDown(layout);
        waitFor("the list again", () -> grid.getAdapter().getCount() == 6);
    }
}
