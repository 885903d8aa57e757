/*
 * Reaches V2UninstallManagerActivity the way a user does, from TabLayoutMainActivity's Mine tab,
 * after installing packages into the shadow package manager. install sets the label and the
 * application flags. openFromMine taps Mine row 2 and builds the uninstall screen from the intent
 * it started. shownNames waits until every adapter item has a child view, then reads the names in
 * view order. The tests check that a system app is left out, that the list follows package-removed
 * and package-added broadcasts, the empty tip, and styled labels.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** App uninstall: the list of the user's apps, reached from the Mine tab. */
@RunWith(RobolectricTestRunner.class)
public class V2UninstallManagerActivityTest {
    /**
     * Both set by openFromMine; shownNames and the assertions read them afterwards.
     */
    private V2UninstallManagerActivity uninstall;
    private RecyclerView list;

    @Before
    public void serve() {
        AppTestSupport.serveShippedData();
    }

    /**
     * flags is copied into ApplicationInfo.flags; FLAG_SYSTEM marks an app the list must leave
     * out.
     */
    private static void install(String pkg, CharSequence label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionName = "1.0";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(app().getPackageManager()).installPackage(info);
    }

    /** The main screen → Mine tab → row 2. */
    private void openFromMine() {
        TabLayoutMainActivity main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        // Row 2's view holder exists only after the Mine list has been laid out.
        waitFor("the Mine rows", () -> rows.findViewHolderForAdapterPosition(2) != null);
        AppTestSupport.tap(rows.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item_cl));
        uninstall = Robolectric.buildActivity(V2UninstallManagerActivity.class,
                waitForStarted(V2UninstallManagerActivity.class)).setup().get();
        list = uninstall.findViewById(R.id.rcv_article);
    }

    private List<String> shownNames() {
        // Child count equal to item count means every row is bound before names are read; with 0
        // items the condition holds straight away.
        waitFor("the rows", () -> list.getChildCount() == list.getAdapter().getItemCount());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.txt_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void theUsersAppsAreListedAndAnUninstalledOneLeavesTheList() {
        install("com.example.kids.abcenglish", "ABC英语", 0);
        install("com.example.kids.mathdrill", "口算练习", 0);
        // The settings app carries FLAG_SYSTEM and is left out, so two names remain.
        install("com.android.settings", "设置", ApplicationInfo.FLAG_SYSTEM);
        openFromMine();
        List<String> names = shownNames();
        // names.toString() is the failure message, showing what was listed instead.
        assertEquals(names.toString(), 2, names.size());
        // The row is found by name, since the order of the list is not assumed.
        int row = names.indexOf("口算练习");

        // Tapping uninstall starts an ACTION_DELETE intent for the package instead of removing it
        // directly.
        list.getChildAt(row).findViewById(R.id.txt_uninstall).performClick();
        Intent delete = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        assertEquals("package:com.example.kids.mathdrill", delete.getDataString());

        // the system uninstaller removes it
        shadowOf(app().getPackageManager()).deletePackage("com.example.kids.mathdrill");
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.kids.mathdrill")));
        waitFor("the row to go", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("[ABC英语]", shownNames().toString());
    }

    @Test
    public void anAppInstalledWhileTheListIsOpenJoinsIt() {
        openFromMine();
        // its name is styled text, as an app's label resource may be
        install("com.example.kids.paint", Html.fromHtml("<b>画画</b>乐", Html.FROM_HTML_MODE_LEGACY), 0);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kids.paint")));
        waitFor("the new row", () -> list.getAdapter().getItemCount() == 1);
        // The bold markup is dropped, and the row shows 画画乐.
        assertEquals("[画画乐]", shownNames().toString());
    }

    @Test
    public void withNoAppsOfTheUserTheListSaysSo() {
        // No packages are installed in this test, so the list has none of the user's apps.
        openFromMine();
        TextView tip = uninstall.findViewById(R.id.txt_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(uninstall.getString(R.string.no_apps_installed), tip.getText().toString());
        // The tip and the empty adapter must both show the empty state.
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void anAppWhoseLabelIsStyledIsListedByItsText() {
        install("com.example.kids.abcenglish", Html.fromHtml("<b>ABC</b>英语", Html.FROM_HTML_MODE_LEGACY), 0);
        openFromMine();
        assertEquals("[ABC英语]", shownNames().toString());
    }
}
