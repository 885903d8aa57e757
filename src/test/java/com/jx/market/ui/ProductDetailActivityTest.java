package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The first detail screen. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {

    @Test
    public void withoutAProductTheScreenCloses() {
        // as a type-3 advert opens it: by class name, with no extras
        ActivityController<ProductDetailActivity> screen = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent().setClassName(app(), ProductDetailActivity.class.getName())).create();
        assertTrue(screen.get().isFinishing());
        // the system then destroys it
        screen.destroy();
    }
}
