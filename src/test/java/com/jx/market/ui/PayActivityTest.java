/*
 * Opens the payment screen with an intent that carries no pay URL extra and checks that the QR
 * image view then holds a BitmapDrawable with no bitmap.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.jx.market.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The payment QR screen. */
@RunWith(RobolectricTestRunner.class)
public class PayActivityTest {

    @Test
    public void withoutAPayUrlItOpensWithNoCode() {
        // as a type-3 advert opens it: by class name, with no extras
        PayActivity pay = Robolectric.buildActivity(PayActivity.class,
                new Intent().setClassName(app(), PayActivity.class.getName())).setup().get();
        // The cast fails with ClassCastException if the view holds any other kind of drawable, so
        // the drawable's type is checked as well as its empty bitmap.
        assertNull(((BitmapDrawable) ((ImageView) pay.findViewById(R.id.icon_qrcode)).getDrawable()).getBitmap());
    }
}
