/*
 * Checks that the main screen reacts to package-added and package-removed broadcasts. It updates
 * the Session's installed-app list, the stored download records and files, and the stored update
 * list. The @Before method serves stub data, marks upgrades as checked now and builds the main
 * activity, whose receivers then handle the broadcasts the tests send. packageBroadcast changes
 * the shadow package manager first and then broadcasts. It idles the main looper so the receivers
 * have run before any assertion.
 */
package com.jx.market.ui.newui.activity;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.jx.market.AppTestSupport;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DBUtils;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The main screen keeps the local state in step with what the system installs and removes. */
@RunWith(RobolectricTestRunner.class)
public class TabLayoutMainActivityTest {
    private static final String ABC = "com.example.kids.abcenglish";
    private Session session;

    @Before
    public void openMainScreen() {
        AppTestSupport.serveShippedData();
        // The tests keep this to read the installed apps and the upgrade count after each
        // broadcast.
        session = Session.get(app());
        // upgrades were checked today, so no checkUpgrade reply replaces the update list
        session.setUpdataCheckTime(System.currentTimeMillis());
        Robolectric.buildActivity(TabLayoutMainActivity.class).setup();
        session.getInstalledApps();
    }

    /** What the system sends after it installed (or updated) or removed a package. */
    private static void packageBroadcast(String action, boolean replacing) {
        PackageInfo info = new PackageInfo();
        info.packageName = ABC;
        info.versionCode = 3;
        // The package manager is changed to match the broadcast, so a receiver that queries it
        // finds the package present after an add and gone after a remove.
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            shadowOf(app().getPackageManager()).installPackage(info);
        } else {
            shadowOf(app().getPackageManager()).deletePackage(ABC);
        }
        // EXTRA_REPLACING marks one half of an update. A plain install or uninstall sends false.
        app().sendBroadcast(new Intent(action, Uri.fromParts("package", ABC, null))
                .putExtra(Intent.EXTRA_REPLACING, replacing));
        // Receivers run on the main looper, so idling it delivers the broadcast before the caller
        // asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** An upgrade of ABC英语 as checkUpgrade lists it. */
    private void listUpgrade() {
        UpgradeInfo upgrade = new UpgradeInfo();
        upgrade.pid = "1001";
        upgrade.pkgName = ABC;
        upgrade.versionCode = 3;
        DBUtils.addUpdateProduct(app(), upgrade);
        // Confirms the starting point, so a later empty list proves that the broadcast removed the
        // entry.
        assertEquals(1, DBUtils.queryUpdateProduct(app()).size());
    }

    @Test
    public void anInstalledDownloadIsClearedAndARemovedAppForgotten() throws Exception {
        File apk = new File(Environment.getExternalStorageDirectory(), "jx/market/" + ABC + ".apk");
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        FileInfo download = new FileInfo();
        download.setId("1001");
        download.setPackageName(ABC);
        download.setFilePath(apk.getAbsolutePath());
        // Status 46 is the same status that NavigationDownloadMgrFragmentTest shows with button
        // state 3.
        download.setDownloadStatus(46);
        DbHolder.getInstance(app()).saveFile(download);

        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // Polled rather than asserted once, since the APK may be deleted after the looper has gone
        // idle.
        waitFor("the downloaded APK to go", () -> !apk.exists());
        assertNull(DbHolder.getInstance(app()).getFileInfo("1001"));
        assertTrue(session.getInstalledApps().contains(ABC));

        listUpgrade();
        // A removal that is not part of an update drops the app from the installed list and also
        // clears its pending upgrade.
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, false);
        assertFalse(session.getInstalledApps().contains(ABC));
        assertTrue(DBUtils.queryUpdateProduct(app()).isEmpty());
    }

    @Test
    public void anUpdatedAppStaysInstalled() {
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, false);
        // an update: the old version leaves, then the new one comes
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, true);
        // Only the final state is checked: after the add, remove and add sequence, the package is
        // in the installed list.
        assertTrue(session.getInstalledApps().contains(ABC));
    }

    @Test
    public void anInstalledUpdateLeavesTheUpdateList() {
        listUpgrade();
        // A replacing add of the listed package counts as the upgrade being installed, so the
        // count drops to 0 and the stored list empties.
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, true);
        assertEquals(0, session.getUpgradeNumber());
        assertTrue(DBUtils.queryUpdateProduct(app()).isEmpty());
    }
}
