/*
 * Drives the About screen the way a user reaches it, from the main screen's Mine tab, and checks
 * what it shows and what its rows open. Each test serves the shipped stub data and then walks from
 * the main screen to the Mine list to About. The About activity is then built from the intent that
 * the row tap actually started. One test reads the version label and the QR codes of the two
 * linked screens. The other runs the manual update check and waits for the no-new-version toast.
 */
package com.jx.market.ui.newui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.tap;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.UpdateConfig;
import com.jx.market.ui.newui.activity.AboutUsActivity;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;
import com.jx.market.ui.newui.activity.UserAboutQRCodeActivity;
import com.jx.market.ui.newui.activity.UserPrivacyQRCodeActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Mine → About: the version label, the terms and privacy codes, the manual update check. */
@RunWith(RobolectricTestRunner.class)
public class AboutUsActivityTest {

    /** Opens About as the user does: main screen, Mine tab, last row. */
    private static AboutUsActivity openAbout() {
        // This has to run before the main activity is built, because that activity's setup already
        // fetches from the stub server.
        AppTestSupport.serveShippedData();
        TabLayoutMainActivity main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        // The About row is adapter position 4. A view holder for a position stays null until the
        // RecyclerView has laid that row out, so the test scrolls first and then waits.
        rows.scrollToPosition(4);
        waitFor("the About row", () -> rows.findViewHolderForAdapterPosition(4) != null);
        tap(rows.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.item_cl));
        // waitForStarted returns the intent that the tap launched, so About is built with the same
        // extras a real launch would give it.
        return Robolectric.buildActivity(AboutUsActivity.class, waitForStarted(AboutUsActivity.class)).setup().get();
    }

    /** The text of the QR code that the screen opened by tapping the row shows. */
    private static String qrCodeOpenedBy(Activity about, int rowId, Class<? extends Activity> cls) {
        tap(about.findViewById(rowId));
        // The target screen is built from its own started intent, just as About was, so the QR
        // text reflects what the tapped row passed on.
        return AppTestSupport.qrCode(Robolectric.buildActivity(cls, waitForStarted(cls)).setup().get());
    }

    @Test
    public void showsTheVersionAndTheTermsAndPrivacyCodes() {
        AboutUsActivity about = openAbout();
        assertEquals("xsm_A | adult |  V1.3.6", ((TextView) about.findViewById(R.id.tv_cur_version)).getText().toString());
        assertEquals("http://market.example:9060/uploads/about.html",
                qrCodeOpenedBy(about, R.id.layout_about, UserAboutQRCodeActivity.class));
        assertEquals("http://market.example:9060/uploads/privacy.html",
                qrCodeOpenedBy(about, R.id.layout_privacy, UserPrivacyQRCodeActivity.class));
    }

    @Test
    public void theUpdateCheckSaysThereIsNoNewVersion() {
        AboutUsActivity about = openAbout();
        // the start chain set up the updater (SplashActivity.autoUpdate)
        UpdateConfig.initPost(app());
        tap(about.findViewById(R.id.layout_update_mgr));
        // The answer arrives asynchronously as a toast, so the latest toast text is polled instead
        // of being asserted once.
        waitFor("the answer", () -> about.getString(R.string.no_new_version).equals(ShadowToast.getTextOfLatestToast()));
    }
}
