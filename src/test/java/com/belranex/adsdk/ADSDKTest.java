package com.belranex.adsdk;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.jx.market.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** An ad slot that a screen hands to ADSDK, filled from the ad app (stubs/server/adapp). */
@RunWith(RobolectricTestRunner.class)
public class ADSDKTest {
    private static final String CODE = "010007040002005022";

    @Test
    public void anAdAskedForWhileTheAdAppConnectsTakesTheSlotsPlaceAndASecondAskLeavesIt() {
        AppTestSupport.serveShippedData();
        LinearLayout parent = new LinearLayout(app());
        View slot = new View(app());
        View below = new View(app());
        parent.addView(slot);
        parent.addView(below);
        // right after the app's start, while its binding to the ad app is still connecting
        ADSDK.showAD(CODE, slot, 6);
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        screen.setContentView(parent);
        waitFor("the ad", () -> slot.getVisibility() == View.VISIBLE && slot.getBackground() != null);
        // the ad, in its wrapper with the ad tag, stands where the slot stood
        View wrapper = (View) slot.getParent().getParent();
        assertSame(wrapper, parent.getChildAt(0));
        assertSame(below, parent.getChildAt(1));

        // the list binds the slot again: it stays as it is
        ADSDK.showAD(CODE, slot, 6);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, slot.getVisibility());
        assertSame(wrapper, slot.getParent().getParent());
        assertEquals(2, parent.getChildCount());
    }
}
