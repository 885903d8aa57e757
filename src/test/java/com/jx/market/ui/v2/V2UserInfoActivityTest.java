/*
 * Opens the account page the way a user reaches it, then checks what the page shows and which
 * pages and QR codes its rows lead to. Each test first sets what AppTestSupport serves and the
 * device state: session uid, a global setting, stored preferences, an installed package or the
 * IMEI. Robolectric only records a started activity, so openAccountPage and openRow tap a view,
 * take the Intent that waitForStarted gives back and build that activity from it with setup().
 * Results are read from TextViews, from the url extra of a started intent, or through qrCode.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.qrCode;
import static com.jx.market.AppTestSupport.tap;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.session.Session;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Mine → account: watch id and balance, the WeChat bind code and the recharge code. */
@RunWith(RobolectricTestRunner.class)
public class V2UserInfoActivityTest {

    /** A new device's account holds 18. */
    private static void serveBalance18() {
        // String.replace changes the served text only where it holds this exact key with a money
        // of "0". With any other spacing or value, the data is served unchanged and the waits for
        // "18" below are not met.
        AppTestSupport.serveEditedData(s -> s.replace("\"new_account\": {\"money\": \"0\"", "\"new_account\": {\"money\": \"18\""));
    }

    /** Opens the account page as the user does: main screen, Mine tab, first row. */
    private static V2UserInfoActivity openAccountPage() {
        TabLayoutMainActivity main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        // findViewHolderForAdapterPosition gives null until row 0 is bound and laid out, which
        // need not have happened when the click returns.
        waitFor("the Mine rows", () -> rows.findViewHolderForAdapterPosition(0) != null);
        tap(rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.item_cl));
        // The account page is built from the very intent the row's tap started, so it gets the
        // same extras as in the app.
        return Robolectric.buildActivity(V2UserInfoActivity.class, waitForStarted(V2UserInfoActivity.class)).setup().get();
    }

    private static <T extends Activity> T openRow(Activity page, int rowId, Class<T> cls) {
        tap(page.findViewById(rowId));
        return Robolectric.buildActivity(cls, waitForStarted(cls)).setup().get();
    }

    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheWatchIdAndBalanceAndOpensTheAboutAndPrivacyPages() {
        serveBalance18();
        V2UserInfoActivity page = openAccountPage();
        waitFor("the balance", () -> "18".equals(text(page, R.id.item_value3)));
        // the watch id that the server gives the new device
        assertEquals("30005", text(page, R.id.item_value1));

        tap(page.findViewById(R.id.about));
        assertEquals("http://watch.example:9060/uploads/about.html", waitForStarted(WebViewActivity.class).getStringExtra("url"));
        tap(page.findViewById(R.id.about2));
        assertEquals("http://watch.example:9060/uploads/privacy.html", waitForStarted(WebViewActivity.class).getStringExtra("url"));
    }

    @Test
    public void aWatchTheServerCannotRegisterShowsItsImeiAndClosesThePage() {
        AppTestSupport.serveShippedData();
        // a watch (the launcher is installed) whose IMEI the server lists with watch uid 0
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "com.jx.launcher";
        // The package manager shadow now lists the launcher, and the granted READ_PHONE_STATE lets
        // the page read the IMEI set below. Robolectric gives each test a fresh application, so
        // none of this reaches the other tests.
        shadowOf(app().getPackageManager()).installPackage(launcher);
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app().getSystemService(TelephonyManager.class)).setDeviceId("860000000000003");

        V2UserInfoActivity page = openAccountPage();
        Dialog[] dialog = new Dialog[1];
        // getLatestDialog may give a dialog that is not the notice. Requiring it to be showing and
        // to hold the message view keeps the wait going until the notice itself is up.
        waitFor("the notice", () -> (dialog[0] = ShadowDialog.getLatestDialog()) != null
                && dialog[0].isShowing() && dialog[0].findViewById(R.id.ios_dialog_msg) != null);
        // The expected message ends with a space, a line break and the IMEI given to the
        // TelephonyManager shadow.
        assertEquals("设备无法注册 \n860000000000003",
                ((TextView) dialog[0].findViewById(R.id.ios_dialog_msg)).getText().toString());
        dialog[0].findViewById(R.id.ios_dialog_btn_pos).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void theBindRowShowsTheWeChatCodeAndASecondOpenReusesItUntilItExpires() {
        AppTestSupport.serveShippedData();
        // This uid is the one the bind code must carry. The stored code written next has another
        // url and a time one second before now in epoch seconds, and commit() stores it at once,
        // so it is already expired when the bind page reads it.
        Session.get(app()).setUid("10001");
        // an expired code from an earlier day is not shown
        app().getSharedPreferences(BaseActivity.SHARED_PREFERENCES_KEY, 0).edit()
                .putInt("user_expire_seconds", (int) (System.currentTimeMillis() / 1000) - 1)
                .putString("user_expire_url", "http://www.market.example/old").commit();

        V2WeixinOpenActivity bind = openRow(openAccountPage(), R.id.item_cl2, V2WeixinOpenActivity.class);
        assertEquals("http://www.market.example/market/regist/bind?userid=10001", qrCode(bind));

        // while the code is valid, the next open draws it at once, without asking the server
        Session.get(app()).setUid("10002");
        // Only create() runs here, so the code must be drawn during onCreate. The uid is now
        // 10002, yet the code still holds userid=10001, which shows the stored url was used
        // instead of one built from the session.
        V2WeixinOpenActivity again = Robolectric.buildActivity(V2WeixinOpenActivity.class, bind.getIntent()).create().get();
        assertNotNull(((ImageView) again.findViewById(R.id.icon_qrcode)).getDrawable());
        assertEquals("http://www.market.example/market/regist/bind?userid=10001", qrCode(again));
    }

    @Test
    public void theBalanceRowShowsTheRechargeCodeWithTheServersChargeUrl() {
        serveBalance18();
        // This value is set before the page opens. The expected code has /weixin/Account/WatchPay
        // where this has /before?, so the recharge page must use the url the server sends instead
        // of this one.
        MyApplication.getInstance().setChargeUrl("http://pay.example/before?");
        V2UserInfoActivity page = openAccountPage();
        waitFor("the balance", () -> "18".equals(text(page, R.id.item_value3)));

        V2AccountActivity recharge = openRow(page, R.id.item_cl3, V2AccountActivity.class);
        assertEquals("http://pay.example/weixin/Account/WatchPay?watchid=30001&packagename=com.jx.market&elder=0",
                qrCode(recharge));
    }

    @Test
    public void withoutAWatchIdABoundUserHasNoBindRowAndRechargesByUserId() {
        AppTestSupport.serveShippedData();
        // A watch id of 0 here means no watch id, so the first value shows the session uid 10001
        // instead.
        Settings.Global.putInt(app().getContentResolver(), "watch_userId", 0);
        Session.get(app()).setUid("10001");
        V2UserInfoActivity page = openAccountPage();
        assertEquals("10001", text(page, R.id.item_value1));
        waitFor("the bind row to go", () -> page.findViewById(R.id.item_cl2).getVisibility() == View.GONE);

        // With no watch id, the recharge code uses another host and carries uid=10001, watchid=0,
        // an empty imei and imsi, and isfwatch=0.
        assertEquals("http://pay.market-vendor.example/market/pay?uid=10001&watchid=0&imei=&imsi=&isfwatch=0&packagename=com.jx.market&elder=0",
                qrCode(openRow(page, R.id.item_cl3, V2AccountActivity.class)));
    }
}
