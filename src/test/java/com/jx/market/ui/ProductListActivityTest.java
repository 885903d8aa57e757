package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.GridView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older product grid of one category. */
@RunWith(RobolectricTestRunner.class)
public class ProductListActivityTest {

    @Test
    public void aCategoryShowsItsFirstPage() {
        AppTestSupport.serveShippedData();
        // as ProductTabActivity opens its first tab
        Intent intent = new Intent(app(), ProductListActivity.class).putExtra("extra.category.id", "1");
        GridView grid = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get().findViewById(R.id.data_list);
        // the six apps of 学习
        waitFor("the first page", () -> grid.getAdapter().getCount() == 6);
        assertEquals("ABC英语", ((HashMap<?, ?>) grid.getAdapter().getItem(0)).get("name"));
    }
}
