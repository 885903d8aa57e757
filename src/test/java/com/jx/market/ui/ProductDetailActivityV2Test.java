/*
 * Tests the second detail screen, once with a product map of appid, package name and name, and
 * once with an empty intent. In the first test the screen loads the details from the served data
 * and shows its own download control. The test taps that control, accepts the mobile-data dialog,
 * and reads the service start aimed at DownloadService to check the APK URL in its DownloadInfo.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.service.DownloadService;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The second detail screen: its own download control. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityV2Test {
    private static final String ABC_URL = "http://market.example:7700/files/apk/com.example.kids.abcenglish-3.apk";

    @Test
    public void itsDownloadControlShowsAndStartsTheDownload() {
        AppTestSupport.serveShippedData();
        HashMap<String, Object> product = new HashMap<>();
        product.put("appid", "1001");
        product.put("packagename", "com.example.kids.abcenglish");
        product.put("name", "ABC英语");
        ProductDetailActivityV2 detail = Robolectric.buildActivity(ProductDetailActivityV2.class,
                new Intent(app(), ProductDetailActivityV2.class).putExtra("extra.product.detail", product)).setup().get();
        View control = detail.findViewById(R.id.download_view);
        waitFor("the details", () -> control.getVisibility() == View.VISIBLE);
        // The plain download button stays GONE; the control at download_view is the one that
        // downloads.
        assertEquals(View.GONE, detail.findViewById(R.id.btn_download).getVisibility());

        // a bound watch with a phone gets the download, after the mobile-data warning
        AppTestSupport.tap(control);
        waitFor("the mobile-data warning", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A lambda can only capture effectively final locals, so a one-element array carries the
        // matching intent out. Each check takes the next started service, so intents for other
        // services are used up and skipped.
        Intent[] request = new Intent[1];
        waitFor("the download request", () -> (request[0] = shadowOf(app()).getNextStartedService()) != null
                && new ComponentName(app(), DownloadService.class).equals(request[0].getComponent()));
        assertEquals(ABC_URL, ((DownloadInfo) request[0].getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_INFO)).getUrl());
    }

    @Test
    public void withoutAProductTheScreenCloses() {
        // as a type-3 advert opens it: by class name, with no extras
        ActivityController<ProductDetailActivityV2> screen = Robolectric.buildActivity(ProductDetailActivityV2.class,
                new Intent().setClassName(app(), ProductDetailActivityV2.class.getName())).create();
        // Finishing is already decided during create, so no later lifecycle step is needed before
        // the check.
        assertTrue(screen.get().isFinishing());
        // the system then destroys it
        screen.destroy();
    }
}
