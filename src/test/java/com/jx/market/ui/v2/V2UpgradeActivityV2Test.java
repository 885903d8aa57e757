/*
 * Starts TabLayoutMainActivity with an older version of one package installed, and checks the
 * update check run at start: its dialog and notification, the update list it leads to, and the
 * Mine tab's count. The @Before method serves the data and grants POST_NOTIFICATIONS so that the
 * notification can be posted. openMainScreenUntilTheUpdateDialog keeps the activity in main, and
 * openFromMine uses main to open Mine rows, so main must be set up first. The last test reads the
 * application's activitys list by reflection to see a closed screen leave it.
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
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.session.Session;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** App updates: the check at the main screen's start, its dialog, and the update list. */
@RunWith(RobolectricTestRunner.class)
public class V2UpgradeActivityV2Test {
    /**
     * Set by openMainScreenUntilTheUpdateDialog or by a test itself; openFromMine needs it set.
     */
    private TabLayoutMainActivity main;

    @Before
    public void serve() {
        AppTestSupport.serveShippedData();
        shadowOf(app()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /** The catalogue has ABC英语 at version code 3; the watch has version code 1. */
    private void installOldAbcEnglish() {
        // Only packageName and versionCode are set; the version name and label stay unset.
        PackageInfo old = new PackageInfo();
        old.packageName = "com.example.kids.abcenglish";
        old.versionCode = 1;
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = old.packageName;
        shadowOf(app().getPackageManager()).installPackage(old);
    }

    private Dialog openMainScreenUntilTheUpdateDialog() {
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        // Waits for any showing dialog, then checks that its message is the update text for a
        // count of 1, so a different dialog fails the assertion.
        waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.notification_update_info, 1),
                ((TextView) dialog.findViewById(R.id.ios_dialog_msg)).getText().toString());
        return dialog;
    }

    /** Mine tab → row: the screen that the row opens. */
    private V2UpgradeActivityV2 openFromMine(int row) {
        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        waitFor("the Mine rows", () -> rows.findViewHolderForAdapterPosition(row) != null);
        AppTestSupport.tap(rows.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.item_cl));
        return Robolectric.buildActivity(V2UpgradeActivityV2.class, waitForStarted(V2UpgradeActivityV2.class)).setup().get();
    }

    @Test
    public void anOlderInstalledAppIsAnnouncedAndItsUpgradeOpensTheDetail() {
        installOldAbcEnglish();
        Dialog dialog = openMainScreenUntilTheUpdateDialog();
        // The same text as the dialog is posted as a notification; get(0) takes the first one.
        Notification notice = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.notification_update_info, 1),
                notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // The positive button starts V2UpgradeActivityV2, and its intent builds the update list.
        dialog.findViewById(R.id.ios_dialog_btn_pos).performClick();
        V2UpgradeActivityV2 updates = Robolectric.buildActivity(V2UpgradeActivityV2.class,
                waitForStarted(V2UpgradeActivityV2.class)).setup().get();
        RecyclerView list = updates.findViewById(R.id.rcv_article);
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(0) != null);
        assertEquals(1, list.getAdapter().getItemCount());
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("ABC英语", ((TextView) row.findViewById(R.id.txt_name)).getText().toString());

        // The row's download button opens the product detail with the app's appid, package and
        // name in a HashMap extra, and finishes the update list.
        row.findViewById(R.id.btn_download).performClick();
        HashMap<?, ?> product = (HashMap<?, ?>) waitForStarted(ProductDetailActivityV3.class)
                .getSerializableExtra("extra.product.detail");
        assertEquals("1001", product.get("appid"));
        assertEquals("com.example.kids.abcenglish", product.get("packagename"));
        assertEquals("ABC英语", product.get("name"));
        assertTrue(updates.isFinishing());
    }

    @Test
    public void remindTomorrowHidesTheDialogForTheRestOfTheDayAndMineCountsTheUpdate() {
        installOldAbcEnglish();
        Dialog dialog = openMainScreenUntilTheUpdateDialog();
        // The negative button closes the dialog.
        dialog.findViewById(R.id.ios_dialog_btn_neg).performClick();
        assertFalse(dialog.isShowing());

        // later that day the main screen opens again and the check is due again
        Session.get(app()).setUpdataCheckTime(0);
        int[] refreshed = new int[1];
        // The observer counts each session notification; the first one marks that the second check
        // has answered.
        Session.get(app()).addObserver((session, what) -> refreshed[0]++);
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        waitFor("the second check's reply", () -> refreshed[0] > 0);
        // Still only one dialog ever shown: the second check did not show the dialog again.
        assertEquals(1, ShadowDialog.getShownDialogs().size());

        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        waitFor("the Mine rows", () -> rows.findViewHolderForAdapterPosition(1) != null);
        // Mine row 1 shows the session's update count, 1.
        assertEquals("1", ((TextView) rows.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.item_tip)).getText().toString());
        // The list opened from row 1 holds the one update even though the dialog was dismissed.
        RecyclerView list = openFromMine(1).findViewById(R.id.rcv_article);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void withNothingToUpdateTheListSaysAllAppsAreLatest() {
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        // With no package installed, no app is older than the catalogue's.
        V2UpgradeActivityV2 updates = openFromMine(1);
        TextView tip = updates.findViewById(R.id.txt_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(updates.getString(R.string.apps_version_is_lastest), tip.getText().toString());
    }

    @Test
    public void aClosedUpdateListIsNoLongerHeldAmongTheAppsScreens() {
        ActivityController<V2UpgradeActivityV2> updates = Robolectric.buildActivity(V2UpgradeActivityV2.class).setup();
        // The same list object is held, so later changes to it show through this reference.
        List<?> screens = ReflectionHelpers.getField(MyApplication.getInstance(), "activitys");
        assertTrue(screens.contains(updates.get()));
        // Going through pause, stop and destroy removes the activity from the list.
        updates.pause().stop().destroy();
        assertFalse(screens.contains(updates.get()));
    }
}
