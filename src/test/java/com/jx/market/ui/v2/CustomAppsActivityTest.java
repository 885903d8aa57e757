/*
 * Opens CustomAppsActivity for one category, with the id and name passed as extras, and checks
 * paging and the end of loading against edited server data. Each test edits the served data first,
 * then waits on the list or the refresh layout rather than on a fixed delay.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jx.market.AppTestSupport;
import com.jx.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The apps of one category, opened from a row of the v2 main screen's category page. */
@RunWith(RobolectricTestRunner.class)
public class CustomAppsActivityTest {

    private static CustomAppsActivity openCategory(int id, String name) {
        return Robolectric.buildActivity(CustomAppsActivity.class, new Intent(app(), CustomAppsActivity.class)
                .putExtra("extra.cate.id", id).putExtra("extra.cate.name", name)).setup().get();
    }

    @Test
    public void theCategorysAppsAreListedOnceEach() {
        // pages of 4: the 6 apps of category 1 come in two pages
        AppTestSupport.serveEditedData(s -> s.replace("\"page_size\": 15", "\"page_size\": 4"));
        CustomAppsActivity page = openCategory(1, "学习");
        RecyclerView list = page.findViewById(R.id.recycler_view);
        waitFor("the first page", () -> list.getAdapter().getItemCount() > 0);
        // Scrolling to the last loaded row is what brings in the next page.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        waitFor("the second page", () -> list.getAdapter().getItemCount() >= 6);
        // The count must be exactly 6: a repeated page would push it past 6.
        assertEquals(6, list.getAdapter().getItemCount());
    }

    @Test
    public void aCategoryWithNoAppsStopsLoading() {
        // 工具 has no apps now
        AppTestSupport.serveEditedData(s -> s.replace("\"category\": \"4\"", "\"category\": \"1\""));
        CustomAppsActivity page = openCategory(4, "工具");
        SwipeRefreshLayout refresh = page.findViewById(R.id.refresh_layout);
        // The test passes only when refreshing has ended; a load that kept spinning would never
        // meet this wait.
        waitFor("the load to end", () -> !refresh.isRefreshing());
    }
}
