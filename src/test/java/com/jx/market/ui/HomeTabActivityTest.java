/*
 * Checks that the older tab screen keeps Session's installed-app list right across an app update.
 * The test installs a package, builds the screen, then sends a replacing remove followed by a
 * replacing add, the pair of broadcasts an update produces, and expects the package to still be
 * listed.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;

import com.jx.market.AppTestSupport;
import com.jx.market.common.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older root tab screen: its package bookkeeping. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabActivityTest {
    private static final String ABC = "com.example.kids.abcenglish";

    /**
     * The package goes in as a package: URI with EXTRA_REPLACING set; idling the main looper
     * delivers the broadcast before the caller asserts anything.
     */
    private static void packageBroadcast(String action, boolean replacing) {
        app().sendBroadcast(new Intent(action, Uri.fromParts("package", ABC, null)).putExtra(Intent.EXTRA_REPLACING, replacing));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void anUpdatedAppStaysInstalled() {
        AppTestSupport.serveShippedData();
        PackageInfo abc = new PackageInfo();
        abc.packageName = ABC;
        shadowOf(app().getPackageManager()).installPackage(abc);
        Robolectric.buildActivity(HomeTabActivity.class).setup();
        // an update: the old version leaves, then the new one comes
        packageBroadcast(Intent.ACTION_PACKAGE_REMOVED, true);
        packageBroadcast(Intent.ACTION_PACKAGE_ADDED, true);
        // A screen that dropped the package on the replacing remove and ignored the replacing add
        // would fail this check.
        assertTrue(Session.get(app()).getInstalledApps().contains(ABC));
    }
}
