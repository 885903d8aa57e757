/*
 * Starts the v2 MainActivity by class name and reaches its settings rows through
 * MainSettingFragment, then checks what the rows and the screen do: the update badge, the task
 * list, the installed-apps list, the home list's loading end, package broadcasts and the clipboard
 * code. settingRows stores the controller in main, so tests can later pause and resume the same
 * activity. installAbcEnglish puts a package into the shadow package manager before the screen
 * starts, so the start-up checks see it. The @Before method serves the shipped data for every
 * test.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.session.Session;
import com.jx.market.ui.ProductDetailActivityV3;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The v2 main screen, opened as a type-"3" advert opens it, and the rows of its settings page. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ABC = "com.example.kids.abcenglish";

    /**
     * Set only by settingRows; a test that calls main.pause() or main.get() must call settingRows
     * first.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void serve() {
        AppTestSupport.serveShippedData();
    }

    private static void installAbcEnglish(int versionCode, String versionName) {
        installAbcEnglish(versionCode, versionName, null);
    }

    /**
     * label goes into nonLocalizedLabel, so a styled CharSequence becomes the label the package
     * manager reports; null leaves the label unset.
     */
    private static void installAbcEnglish(int versionCode, String versionName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = ABC;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = ABC;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    private RecyclerView settingRows() {
        main = Robolectric.buildActivity(MainActivity.class,
                new Intent().setClassName(app().getPackageName(), MainActivity.class.getName())).setup();
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof MainSettingFragment) {
                RecyclerView rows = (RecyclerView) ((MainSettingFragment) page).getScrollView();
                // Waiting for position 6 ensures the rows up to that index have views, since tests
                // read rows 1, 2 and 3 right after.
                waitFor("the settings rows", () -> rows.findViewHolderForAdapterPosition(6) != null);
                return rows;
            }
        }
        // Reached only when no fragment of the activity is a MainSettingFragment.
        throw new AssertionError("no settings page");
    }

    @Test
    public void theUpdateRowCountsTheUpdatesFoundAtStart() {
        installAbcEnglish(1, "1.0.0");
        RecyclerView rows = settingRows();
        // With version code 1 installed, the start-up check finds one update and the session holds
        // that count.
        waitFor("the upgrade check", () -> Session.get(app()).getUpgradeNumber() == 1);
        // the user comes back to the screen
        main.pause().resume();
        waitFor("the badge", () -> rows.findViewHolderForAdapterPosition(3) != null && rows.findViewHolderForAdapterPosition(3)
                .itemView.findViewById(R.id.item_tip).getVisibility() == View.VISIBLE);
        assertEquals("1", ((TextView) rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_tip))
                .getText().toString());
    }

    @Test
    public void theTaskListLeavesOutADownloadedAppThatIsInstalled() {
        // downloaded from the detail screen, which stores the version name
        FileInfo info = new FileInfo();
        info.setId("1001");
        info.setPackageName(ABC);
        info.setVersion("1.2.0");
        info.setDownloadUrl("http://market.example:7700/files/apk/" + ABC + "-3.apk");
        info.setFilePath(new File(app().getExternalFilesDir(null), ABC + ".apk").getPath());
        info.setAppName("ABC英语");
        info.setDownloadStatus(46);
        DbHolder.getInstance(app()).saveFile(info);
        // The installed version code 3 and name 1.2.0 match the stored download, so the task list
        // leaves it out and shows its empty tip.
        installAbcEnglish(3, "1.2.0");

        // Row 2 is the task row; the intent it starts is then used to build the task activity.
        AppTestSupport.tap(settingRows().findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_cl));
        V2DownloadingActivityV2 tasks = Robolectric.buildActivity(V2DownloadingActivityV2.class,
                waitForStarted(V2DownloadingActivityV2.class)).setup().get();
        assertEquals(0, ((RecyclerView) tasks.findViewById(R.id.rcv_article)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, tasks.findViewById(R.id.txt_tip).getVisibility());
    }

    @Test
    public void theInstalledAppsRowListsAnAppWhoseLabelIsStyled() {
        // The label is a Spanned with bold markup, and the row must show only its text, ABC英语.
        installAbcEnglish(3, "1.2.0", Html.fromHtml("<b>ABC</b>英语", Html.FROM_HTML_MODE_LEGACY));
        AppTestSupport.tap(settingRows().findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item_cl));
        LocalAppV2Activity local = Robolectric.buildActivity(LocalAppV2Activity.class,
                waitForStarted(LocalAppV2Activity.class)).setup().get();
        RecyclerView apps = local.findViewById(R.id.apps_content);
        waitFor("the installed app", () -> apps.getChildCount() == 1);
        assertEquals("ABC英语", ((TextView) apps.getChildAt(0).findViewById(R.id.item_tv)).getText().toString());
    }

    @Test
    public void aHomeListWithNoAppsStopsLoading() {
        // With (?s) the pattern matches across lines, and being lazy it stops at the first newline
        // followed by two spaces, a closing bracket and a comma, so the whole apps array becomes
        // empty.
        AppTestSupport.serveEditedData(s -> s.replaceAll("(?s)\"apps\": \\[.*?\n  \\],", "\"apps\": [],"));
        settingRows();
        for (Fragment page : main.get().getSupportFragmentManager().getFragments()) {
            if (page instanceof MainHomeFragment) {
                SwipeRefreshLayout refresh = page.getView().findViewById(R.id.refresh_layout);
                waitFor("the load to end", () -> !refresh.isRefreshing());
                return;
            }
        }
        throw new AssertionError("no home page");
    }

    @Test
    public void anUpdatedAppStaysInstalled() {
        installAbcEnglish(1, "1.0.0");
        settingRows();
        // an update: the old version leaves, then the new one comes
        for (String action : new String[] {Intent.ACTION_PACKAGE_REMOVED, Intent.ACTION_PACKAGE_ADDED}) {
            app().sendBroadcast(new Intent(action, Uri.fromParts("package", ABC, null)).putExtra(Intent.EXTRA_REPLACING, true));
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The package must still be in the session's installed list after the pair.
        assertTrue(Session.get(app()).getInstalledApps().contains(ABC));
    }

    @Test
    public void copiedTextStaysOnTheClipboardAndOnlyTheMarketsCodeIsActedOn() {
        ClipboardManager clipboard = app().getSystemService(ClipboardManager.class);
        // Plain text that is not a market code must be left on the clipboard.
        clipboard.setPrimaryClip(ClipData.newPlainText(null, "see you at 5"));
        settingRows();
        assertEquals("see you at 5", String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));

        // a code of the market for the ABC app, copied and then the user comes back
        String code = "&1001#ABC英语#" + ABC + "#001&";
        clipboard.setPrimaryClip(ClipData.newPlainText(null, code));
        main.pause().resume();
        HashMap<?, ?> product = (HashMap<?, ?>) waitForStarted(ProductDetailActivityV3.class)
                .getSerializableExtra("extra.product.detail");
        assertEquals("1001", product.get("appid"));
        // Once the code has been acted on, the clipboard no longer holds it.
        assertNotEquals(code, String.valueOf(clipboard.getPrimaryClip().getItemAt(0).getText()));
    }
}
