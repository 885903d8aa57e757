/*
 * Tests the detail screen against served catalogue data. open builds it with a product map and
 * waits until the name field is filled, and press sends a touch down and up to the
 * DownloadProgressButton. What a press does is read from the intents the screen starts:
 * downloadRequest takes the next DownloadService request, requestedId checks its type and returns
 * its DownloadInfo id, and one test runs the request in a real DownloadService. Test state comes
 * from edits to the served data, stored download records, files on external storage, the
 * all-files-access app op and the shadow package manager. press and text use the fields that open
 * sets, so they work only after open.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.ui.v2.V2AccountActivity;
import com.jx.market.ui.v2.V2WeixinOpenActivity;
import com.jx.market.ui.view.DownloadProgressButton;
import com.mibeto.download.FileInfo;
import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.db.DbHolder;
import com.mibeto.download.service.DownloadService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The detail screen: what it shows, and getting, buying and opening the app. */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityV3Test {
    private static final String ABC = "com.example.kids.abcenglish";
    private static final String ABC_APK_URL = "http://market.example:7700/files/apk/" + ABC + "-3.apk";
    /**
     * Each call to open replaces both fields, so a test that opens the screen twice works with the
     * second screen afterwards.
     */
    private ProductDetailActivityV3 detail;
    private DownloadProgressButton button;

    /** Opens the screen as the lists do (appid, package, name), and waits for the server's details. */
    private void open(String appid, String packageName) {
        // open always allows all-files access first, so a test that needs it denied has to revoke
        // it after opening.
        allFilesAccess(AppOpsManager.MODE_ALLOWED);
        HashMap<String, Object> product = new HashMap<>();
        product.put("appid", appid);
        product.put("packagename", packageName);
        // The name is passed empty so the wait below can end only once the server's details fill
        // the name field; a non-empty name here would end the wait at once.
        product.put("name", "");
        detail = Robolectric.buildActivity(ProductDetailActivityV3.class,
                new Intent(app(), ProductDetailActivityV3.class).putExtra("extra.product.detail", product)).setup().get();
        waitFor("the details", () -> text(R.id.detail_tv_name).length() > 0);
        button = detail.findViewById(R.id.btn_download);
    }

    private static void allFilesAccess(int mode) {
        // The mode is set for this app's own uid and package name under
        // OPSTR_MANAGE_EXTERNAL_STORAGE.
        shadowOf(app().getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app().getApplicationInfo().uid, app().getPackageName(), mode);
    }

    /** A finger down and up on the main button, a moment after any earlier tap. */
    private void press() {
        // Down and up carry the same timestamp, so no hold time passes between them.
        AppTestSupport.aMomentLater();
        long now = SystemClock.uptimeMillis();
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private String text(int id) {
        return ((TextView) detail.findViewById(id)).getText().toString();
    }

    /** The next request the screen sent to the download service. */
    private static Intent downloadRequest() {
        // The loop takes started services in order until one targets DownloadService and drops the
        // others, so a later call sees only requests made after this one.
        Intent[] found = new Intent[1];
        waitFor("a download request", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedService()) != null) {
                if (new ComponentName(app(), DownloadService.class).equals(next.getComponent())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static long requestedId(Intent request, int type) {
        // EXTRA_TYPE defaults to 0 when it is missing, so a request without a type fails this
        // check unless the expected type is itself 0.
        assertEquals(type, request.getIntExtra(DownloadService.EXTRA_TYPE, 0));
        return ((DownloadInfo) request.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_INFO)).getId();
    }

    private static File downloadedApk(String packageName) {
        // This is the path the screen downloads to and installs from: external storage, then
        // jx/market, then the package name with .apk.
        return new File(Environment.getExternalStorageDirectory(), "jx/market/" + packageName + ".apk");
    }

    private static byte[] served(String url) {
        // The bytes are read from the served URL, so the size and content checks follow whatever
        // the server returns instead of fixed values; an IOException becomes an AssertionError, so
        // callers need no throws clause.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void showsTheAppsDetailsAndNoPriceForAFreeApp() {
        AppTestSupport.serveShippedData();
        open("1001", ABC);
        assertEquals("ABC英语", text(R.id.detail_tv_name));
        assertEquals("快乐英语", text(R.id.detail_tv_company));
        assertEquals("跟读字母和单词，边玩边学英语。", text(R.id.detail_tv_decription));
        assertEquals(detail.getString(R.string.lable_version) + "1.2.0", text(R.id.detail_tv_version));
        // The size shown is the served length divided by 1024 with two decimals and a KB suffix;
        // 3072 bytes, for example, would read 3.00KB. Locale.US makes the decimal separator a
        // point.
        assertEquals(String.format(Locale.US, "%.2fKB", served(ABC_APK_URL).length / 1024.0), text(R.id.detail_tv_size));
        // A free app has no price row; compare the paid app 1005 below, whose row is visible.
        assertEquals(View.GONE, detail.findViewById(R.id.detail_ll_price).getVisibility());
        // The image list of the served details has two items.
        assertEquals(2, ((RecyclerView) detail.findViewById(R.id.detail_rv_image)).getAdapter().getItemCount());
        assertEquals(detail.getString(R.string.click_download), button.getText().toString());
    }

    @Test
    public void withoutAReadableProductTheScreenCloses() {
        // Here the product extra is a String rather than a map. Both this intent and one with no
        // extra must make the screen finish.
        Intent notAMap = new Intent(app(), ProductDetailActivityV3.class).putExtra("extra.product.detail", "1001");
        for (Intent intent : new Intent[] {new Intent(app(), ProductDetailActivityV3.class), notAMap}) {
            ActivityController<ProductDetailActivityV3> screen = Robolectric.buildActivity(ProductDetailActivityV3.class, intent).create();
            assertTrue(screen.get().isFinishing());
            // the system then destroys it
            screen.destroy();
        }
    }

    @Test
    public void aFreeAppDownloadsAndGoesToTheInstaller() throws IOException {
        AppTestSupport.serveShippedData();
        open("1001", ABC);
        press();
        Intent request = downloadRequest();
        assertEquals(1001, requestedId(request, DownloadService.TYPE_ADD));
        // The captured request is run in a real DownloadService through startCommand, so the APK
        // is actually fetched and written to disk.
        Robolectric.buildService(DownloadService.class, request).create().startCommand(0, 0);
        Intent[] installer = new Intent[1];
        // Every started activity is drained, keeping the last ACTION_VIEW intent and skipping all
        // others.
        waitFor("the system installer", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                installer[0] = Intent.ACTION_VIEW.equals(next.getAction()) ? next : installer[0];
            }
            return installer[0] != null;
        });
        assertEquals("application/vnd.android.package-archive", installer[0].getType());
        assertEquals("com.jx.market.fileprovider", installer[0].getData().getAuthority());
        // The file at downloadedApk's path must hold exactly the served bytes.
        assertArrayEquals(served(ABC_APK_URL), Files.readAllBytes(downloadedApk(ABC).toPath()));
        assertEquals(3, button.getState());
        // No toast after the install starts means no error notice was shown.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void withoutAllFilesAccessATapOnlyAsksForIt() {
        AppTestSupport.serveShippedData();
        open("1001", ABC);
        // Because access is revoked after open, the details load normally and only the tap meets
        // the denied mode.
        allFilesAccess(AppOpsManager.MODE_ERRORED);
        press();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                shadowOf(app()).getNextStartedActivity().getAction());
        // no bind check (its loading dialog), no download
        assertNull(ShadowDialog.getLatestDialog());
        // The button state stays at 0, as no download was requested.
        assertEquals(0, button.getState());
    }

    /** A stored download of ABC英语, half done, at the given status. */
    private static void storeDownload(int status) {
        // The record is saved through DbHolder so the screen finds it when it opens; id 1001 and
        // the package name tie it to the app. Size 2048 with location 1024 is half done, which the
        // button shows as 50%.
        FileInfo info = new FileInfo();
        info.setId("1001");
        info.setPackageName(ABC);
        info.setFilePath(downloadedApk(ABC).getAbsolutePath());
        info.setSize(2048);
        info.setDownloadLocation(1024);
        info.setDownloadStatus(status);
        DbHolder.getInstance(app()).saveFile(info);
    }

    @Test
    public void aTapPausesARunningDownloadAndResumesAPausedOne() {
        AppTestSupport.serveShippedData();
        // Status 44 leaves the button in state 1 showing a percentage, and a tap then sends
        // TYPE_PAUSE for id 1001.
        storeDownload(44);
        open("1001", ABC);
        assertEquals(1, button.getState());
        assertEquals("50%", button.getText().toString());
        press();
        assertEquals(1001, requestedId(downloadRequest(), DownloadService.TYPE_PAUSE));

        // A record with status 45 is saved and a new screen opened on it; the button then reads
        // download_supend, and a tap sends TYPE_ADD for the same id.
        storeDownload(45);
        open("1001", ABC);
        assertEquals(detail.getString(R.string.download_supend), button.getText().toString());
        press();
        assertEquals(1001, requestedId(downloadRequest(), DownloadService.TYPE_ADD));
    }

    @Test
    public void aFinishedDownloadThatIsDamagedOrGoneIsNotInstalled() throws IOException {
        AppTestSupport.serveShippedData();
        // Status 46 puts the button in state 3, while the file on disk holds just three bytes,
        // which is not a valid APK.
        storeDownload(46);
        File apk = downloadedApk(ABC);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        open("1001", ABC);
        assertEquals(3, button.getState());
        // A tap on the damaged file must show download_error. After the file is deleted, a second
        // tap shows install_fail_file_not_exist, and neither tap starts an activity, as the final
        // null check confirms.
        press();
        waitFor("the damaged notice", () -> detail.getString(R.string.download_error).equals(ShadowToast.getTextOfLatestToast()));

        apk.delete();
        press();
        waitFor("the missing file notice",
                () -> detail.getString(R.string.install_fail_file_not_exist).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void anUnpaidAppOpensTheRechargeScreenAndClosesTheDetails() {
        AppTestSupport.serveShippedData();
        // App 1005 has price 3 and an empty purchased list in the shipped data, so a tap opens
        // V2AccountActivity with its id and price and finishes the details screen.
        open("1005", "com.example.kids.words");
        assertEquals(View.VISIBLE, detail.findViewById(R.id.detail_ll_price).getVisibility());
        assertEquals("3", text(R.id.detail_tv_price));
        press();
        Intent recharge = waitForStarted(V2AccountActivity.class);
        assertEquals("1005", recharge.getStringExtra("product_id"));
        assertEquals("3", recharge.getStringExtra("product_price"));
        assertEquals(detail.getString(R.string.alert_no_goods), ShadowToast.getTextOfLatestToast());
        assertTrue(detail.isFinishing());
        // Building the recharge screen from the captured intent checks that it starts with the
        // extras it was given.
        Robolectric.buildActivity(V2AccountActivity.class, recharge).setup();
    }

    @Test
    public void aPurchasedPaidAppDownloads() {
        // Putting 1005 into the purchased list is the only change from the unpaid case: the tap
        // now requests a download of id 1005, and the screen stays open.
        AppTestSupport.serveEditedData(data -> data.replaceFirst("\"purchased\": \\[\\]", "\"purchased\": [\"1005\"]"));
        open("1005", "com.example.kids.words");
        press();
        assertEquals(1005, requestedId(downloadRequest(), DownloadService.TYPE_ADD));
        assertFalse(detail.isFinishing());
    }

    @Test
    public void withoutABoundPhoneATapOpensTheBindScreen() {
        // Emptying the account's phone field in the served data is what turns the tap into a
        // no_bind_phone toast and the bind screen.
        AppTestSupport.serveEditedData(data -> data.replace("\"phone\": \"13800000000\"", "\"phone\": \"\""));
        open("1001", ABC);
        press();
        Intent bind = waitForStarted(V2WeixinOpenActivity.class);
        assertEquals(detail.getString(R.string.no_bind_phone), ShadowToast.getTextOfLatestToast());
        Robolectric.buildActivity(V2WeixinOpenActivity.class, bind).setup();
    }

    @Test
    public void anInstalledAppIsOpenedAndAnOlderOneOffersTheUpdate() throws Exception {
        AppTestSupport.serveShippedData();
        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        PackageInfo installed = new PackageInfo();
        installed.packageName = ABC;
        // With version 2 installed, the button reads click_upgrade; version 3 with a launcher
        // activity makes it read open_app.
        installed.versionCode = 2;
        packages.installPackage(installed);
        open("1001", ABC);
        assertEquals(detail.getString(R.string.click_upgrade), button.getText().toString());

        // The same PackageInfo is changed and installed again so that version 3 replaces version
        // 2.
        installed.versionCode = 3;
        packages.installPackage(installed);
        ComponentName launcher = new ComponentName(ABC, ABC + ".MainActivity");
        // The activity needs both the component and a MAIN filter with the LAUNCHER category
        // before the package manager will list it as the package's launcher entry; the press then
        // starts that component.
        packages.addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, main);
        open("1001", ABC);
        assertEquals(detail.getString(R.string.open_app), button.getText().toString());
        press();
        assertEquals(launcher, shadowOf(app()).getNextStartedActivity().getComponent());
    }
}
