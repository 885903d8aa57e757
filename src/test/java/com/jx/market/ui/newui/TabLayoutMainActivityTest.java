package com.jx.market.ui.newui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.KeyEvent;

import com.jx.market.AppTestSupport;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Leaving the app from the main screen (the second back within 2 s exits the process: not run here). */
@RunWith(RobolectricTestRunner.class)
public class TabLayoutMainActivityTest {

    @Test
    public void theFirstBackAsksForASecondOneAndStays() {
        AppTestSupport.serveShippedData();
        TabLayoutMainActivity main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("再操作一次退出", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
    }
}
