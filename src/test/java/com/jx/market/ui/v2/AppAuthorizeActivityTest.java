/*
 * Drives AppAuthorizeActivity under Robolectric with authorize URIs and checks the sign broadcast
 * it sends back to the calling package. open builds the activity from an intent and waits until
 * the latest dialog is no longer showing, so every assertion runs after the app's details have
 * loaded. lastSignBroadcast takes the most recent broadcast and checks its action. The tests cover
 * confirming, closing for a package that does not match its appid, and the route through
 * SplashActivity, which forwards the same URI.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.session.Session;
import com.jx.market.ui.SplashActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** "Sign in with market": another app asks the user to authorise it with the market account. */
@RunWith(RobolectricTestRunner.class)
public class AppAuthorizeActivityTest {
    /**
     * The request names package com.example.kids.maze with appid 1012. The first and third tests
     * treat this pair as matching; the second keeps the appid and swaps the package to make a
     * mismatch.
     */
    private static final Uri MAZE = Uri.parse("jxmarket://authorize?type=login&package_name=com.example.kids.maze&appid=1012");

    private static AppAuthorizeActivity open(Intent intent) {
        AppAuthorizeActivity page = Robolectric.buildActivity(AppAuthorizeActivity.class, intent).setup().get();
        // ShadowDialog.getLatestDialog is used straight away, so open relies on the activity
        // having shown a dialog during setup.
        waitFor("the app's details", () -> !ShadowDialog.getLatestDialog().isShowing());
        return page;
    }

    private static Intent lastSignBroadcast() {
        List<Intent> sent = shadowOf(app()).getBroadcastIntents();
        // Only the last broadcast is checked, so earlier broadcasts in the same test do not
        // matter; an empty list would fail at get(-1).
        Intent last = sent.get(sent.size() - 1);
        assertEquals("jx.com.jx.market.sign", last.getAction());
        return last;
    }

    @Test
    public void confirmingSendsTheAccountToTheCallingApp() {
        AppTestSupport.serveShippedData();
        // The uid set here must reach both the account line on screen and the userId extra of the
        // broadcast.
        Session.get(app()).setUid("10001");
        // the calling app starts the exported screen itself
        AppAuthorizeActivity page = open(new Intent(app(), AppAuthorizeActivity.class).setData(MAZE));
        assertEquals("当前账号：10001", ((TextView) page.findViewById(R.id.tv_use_name)).getText().toString());
        assertEquals("迷宫Maze", ((TextView) page.findViewById(R.id.tv_app_name)).getText().toString());

        page.findViewById(R.id.bt_confirm_login).performClick();
        Intent sign = lastSignBroadcast();
        assertEquals("com.example.kids.maze", sign.getPackage());
        assertEquals("success", sign.getStringExtra("flag"));
        assertEquals("10001", sign.getStringExtra("userId"));
        assertEquals("1234-4567-7890", sign.getStringExtra("token"));
        assertTrue(page.isFinishing());
    }

    @Test
    public void anAppNotMatchingItsAppidCannotBeConfirmedAndCloseCancels() {
        AppTestSupport.serveShippedData();
        AppAuthorizeActivity page = open(new Intent(app(), AppAuthorizeActivity.class).setData(
                Uri.parse("jxmarket://authorize?type=login&package_name=com.example.kids.snake&appid=1012")));
        // With package snake and appid 1012 the confirm button stays disabled, yet close still
        // answers the caller, with flag cancel.
        assertFalse(page.findViewById(R.id.bt_confirm_login).isEnabled());

        page.findViewById(R.id.img_close).performClick();
        Intent sign = lastSignBroadcast();
        assertEquals("com.example.kids.snake", sign.getPackage());
        assertEquals("cancel", sign.getStringExtra("flag"));
    }

    @Test
    public void throughTheStartScreenTheRequestReachesTheAuthorizeScreen() {
        AppTestSupport.serveShippedData();
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Robolectric.buildActivity(SplashActivity.class, new Intent(app(), SplashActivity.class)
                .putExtra("method", "app_authorize").setData(MAZE)).setup();
        // The splash shows an agreement dialog, and the request moves on only after its agree
        // button is pressed.
        ShadowDialog.getLatestDialog().findViewById(com.ixmelia.library.R.id.btn_agree).performClick();

        Intent started = waitForStarted(AppAuthorizeActivity.class);
        assertEquals(MAZE, started.getData());
        // The forwarded intent is opened like a direct one; its enabled confirm button shows the
        // package and appid matched.
        assertTrue(open(started).findViewById(R.id.bt_confirm_login).isEnabled());
    }
}
