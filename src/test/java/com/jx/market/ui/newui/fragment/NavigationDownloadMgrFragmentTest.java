/*
 * Exercises the Downloads tab against download records written straight into the download
 * library's database, with APK bytes fetched from the stub server in @Before. storeDownload writes
 * a partial or full file and a matching record. openDownloadsTab builds the main screen, switches
 * to the tab and waits until every row is bound. Row buttons are tapped through touchUp, which
 * sends a bare ACTION_UP event. The download service is started by hand from the intent that the
 * tap queued, which nextDownloadRequest finds. Installer launches are detected as VIEW intents,
 * and tests that call onWifi get no mobile-data warning.
 */
package com.jx.market.ui.newui.fragment;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;
import com.jx.market.ui.view.DownloadProgressButton;
import com.mibeto.download.FileInfo;
import com.mibeto.download.bean.DownloadInfo;
import com.mibeto.download.db.DbHolder;
import com.mibeto.download.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The Downloads tab: the stored download records, their row buttons and the delete text. */
@RunWith(RobolectricTestRunner.class)
public class NavigationDownloadMgrFragmentTest {
    private static final String PKG = "com.example.kids.abcenglish";
    private static final String APK_URL = "http://market.example:7700/files/apk/" + PKG + "-3.apk";

    private TabLayoutMainActivity main;
    private RecyclerView list;
    /**
     * These are the full APK bytes. storeDownload writes prefixes of them, and the md5 checks
     * compare files against them.
     */
    private byte[] apk;

    @Before
    public void serve() throws IOException {
        AppTestSupport.serveShippedData();
        try (InputStream in = new URL(APK_URL).openStream()) {
            // The bytes are fetched before any activity exists, so each test's records and checks
            // use the same content.
            apk = in.readAllBytes();
        }
    }

    /** A download record as the download service stores it, with the first `have` bytes on disk. */
    private File storeDownload(String id, String pkg, String md5, int have, int status) throws IOException {
        // The tests that inspect the finished file rebuild this same path.
        File file = new File(Environment.getExternalStorageDirectory(), "jx/market/" + pkg + ".apk");
        file.getParentFile().mkdirs();
        // Arrays.copyOf truncates to have bytes. With have = apk.length / 2 the file holds the
        // first half, and with have = 0 it is empty.
        Files.write(file.toPath(), Arrays.copyOf(apk, have));
        FileInfo info = new FileInfo();
        info.setId(id);
        info.setPackageName(pkg);
        info.setVersion("1.2.0");
        info.setDownloadUrl(APK_URL);
        info.setFilePath(file.getAbsolutePath());
        info.setFileMD5(md5);
        info.setAppName("ABC英语");
        info.setSize(apk.length);
        // The download location equals the number of bytes written, so the record and the file
        // agree on progress.
        info.setDownloadLocation(have);
        info.setDownloadStatus(status);
        DbHolder.getInstance(app()).saveFile(info);
        return file;
    }

    private void openDownloadsTab(int rows) {
        main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.findViewById(R.id.action_download).performClick();
        list = main.findViewById(R.id.rcv_article);
        // Both conditions are needed, because the adapter count can be reached before the last
        // row's view holder is laid out. With zero rows there is no holder to wait for.
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows
                && (rows == 0 || list.findViewHolderForAdapterPosition(rows - 1) != null));
    }

    private DownloadProgressButton button(int row) {
        return list.findViewHolderForAdapterPosition(row).itemView.findViewById(R.id.btn_download);
    }

    private void touchUp(View view) {
        // A single ACTION_UP at (0,0) with no DOWN before it. The tests rely on the button acting
        // on the up event alone.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    private static String md5(byte[] bytes) throws Exception {
        // Signum 1 keeps the digest positive. %032x pads with leading zeros, so a digest with a
        // small first byte still gives 32 hex digits.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    @Test
    public void aPausedDownloadResumesAfterTheMobileDataWarningAndItsFinishedRowInstalls() throws Exception {
        // Half the file is on disk with status 45, and the tab shows button state 2 for this
        // record.
        storeDownload("1001", PKG, md5(apk), apk.length / 2, 45);
        openDownloadsTab(1);
        assertEquals("ABC英语", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_name)).getText().toString());
        assertEquals(2, button(0).getState());

        // on mobile data the resume waits for the user's consent
        touchUp(button(0));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("下载确认", shadowOf(warning).getTitle().toString());
        // This is checked before confirming, so the request found after the confirm is the one the
        // confirm queued.
        assertNull(nextDownloadRequest());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler queue the service start.
        shadowOf(Looper.getMainLooper()).idle();
        // Robolectric only records started services and does not run them. The service is
        // therefore built from the recorded intent, and its command is run by hand.
        Robolectric.buildService(DownloadService.class, nextDownloadRequest()).create().startCommand(0, 0);

        // State 3 is the finished state, the same one the damaged-file test sees. It is polled
        // because the download completes asynchronously.
        waitFor("the download to finish", () -> button(0).getState() == 3);
        File file = new File(Environment.getExternalStorageDirectory(), "jx/market/" + PKG + ".apk");
        // The digest matches the source, so the resume completed the missing second half
        // correctly.
        assertEquals(md5(apk), md5(Files.readAllBytes(file.toPath())));
        // the finished download goes to the installer, and so does a tap on its row
        assertEquals("application/vnd.android.package-archive", waitForInstaller().getType());
        touchUp(button(0));
        assertEquals("application/vnd.android.package-archive", waitForInstaller().getType());
    }

    private static Intent nextDownloadRequest() {
        Intent next;
        // Drains the started-service queue and skips intents for other components. It returns the
        // first DownloadService intent, or null once the queue is empty. Every intent it reads is
        // consumed.
        while ((next = shadowOf(app()).getNextStartedService()) != null
                && (next.getComponent() == null || !DownloadService.class.getName().equals(next.getComponent().getClassName()))) {
        }
        return next;
    }

    private Intent waitForInstaller() {
        // A one-element array lets the lambda hand its result out, because captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        waitFor("the installer", () -> {
            Intent next = shadowOf(app()).getNextStartedActivity();
            // Activity starts that are not ACTION_VIEW are consumed and dropped. The first VIEW
            // intent is kept.
            while (next != null && !Intent.ACTION_VIEW.equals(next.getAction())) {
                next = shadowOf(app()).getNextStartedActivity();
            }
            found[0] = next;
            return next != null;
        });
        return found[0];
    }

    private static void onWifi() {
        // Makes a connected Wi-Fi network the active one, so resuming does not ask for mobile-data
        // consent.
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void aResumeFromAServerThatIgnoresRangesWritesTheWholeFileAfresh() throws Exception {
        // a mirror that answers every request with the whole file
        HttpServer mirror = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mirror.createContext("/", ex -> {
            // Status 200 with the full length is sent whatever Range header arrives, so the reply
            // is never a partial one.
            ex.sendResponseHeaders(200, apk.length);
            ex.getResponseBody().write(apk);
            ex.close();
        });
        mirror.start();
        try {
            onWifi();
            // Half the file is already on disk. If the 200 body were appended after it, the file
            // would end up longer than the APK, and the md5 check below would catch that.
            File file = storeDownload("1001", PKG, md5(apk), apk.length / 2, 45);
            FileInfo record = DbHolder.getInstance(app()).getFileInfo("1001");
            // The record is saved again with the mirror's URL, so the service downloads from the
            // mirror.
            record.setDownloadUrl("http://127.0.0.1:" + mirror.getAddress().getPort() + "/" + PKG + ".apk");
            DbHolder.getInstance(app()).saveFile(record);
            openDownloadsTab(1);
            touchUp(button(0));
            Robolectric.buildService(DownloadService.class, nextDownloadRequest()).create().startCommand(0, 0);
            // the finished file is whole, so it goes to the installer
            assertEquals("application/vnd.android.package-archive", waitForInstaller().getType());
            assertEquals(md5(apk), md5(Files.readAllBytes(file.toPath())));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server bound.
            mirror.stop(0);
        }
    }

    @Test
    public void onWifiAWaitingRowStartsAtOnceAndARunningRowPauses() throws Exception {
        onWifi();
        // Status 42 with nothing on disk shows button state 0. The second record has status 44,
        // 100 bytes and an empty MD5, and shows state 1.
        storeDownload("1001", PKG, md5(apk), 0, 42);
        storeDownload("1002", "com.example.kids.mathdrill", "", 100, 44);
        openDownloadsTab(2);
        assertEquals(0, button(0).getState());
        assertEquals(1, button(1).getState());

        touchUp(button(0));
        // On Wi-Fi no warning dialog appears, and the tap goes straight to the start toast.
        assertEquals(main.getString(R.string.download_start), ShadowToast.getTextOfLatestToast());
        Intent start = nextDownloadRequest();
        assertEquals(DownloadService.TYPE_ADD, start.getIntExtra(DownloadService.EXTRA_TYPE, 0));
        // The DownloadInfo id is the numeric form of the record id "1001".
        assertEquals(1001, ((DownloadInfo) start.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_INFO)).getId());
        touchUp(button(1));
        Intent pause = nextDownloadRequest();
        assertEquals(DownloadService.TYPE_PAUSE, pause.getIntExtra(DownloadService.EXTRA_TYPE, 0));
        // The running row's tap queues a pause request for that record's id, not a second add.
        assertEquals(1002, ((DownloadInfo) pause.getSerializableExtra(DownloadService.EXTRA_DOWNLOAD_INFO)).getId());
    }

    @Test
    public void aFinishedDownloadWhoseFileIsDamagedIsNotInstalled() throws Exception {
        File file = storeDownload("1001", PKG, md5(apk), apk.length, 46);
        // The file is rewritten one byte short after storing. The record still says finished, but
        // the file no longer matches its size or MD5.
        Files.write(file.toPath(), Arrays.copyOf(apk, apk.length - 1));
        openDownloadsTab(1);
        assertEquals(3, button(0).getState());
        touchUp(button(0));
        assertEquals(main.getString(R.string.install_fail_file_not_exist), ShadowToast.getTextOfLatestToast());
        // The damaged file gets the file-not-exist message, and no activity is started.
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void aDeletedOrInstalledDownloadLeavesTheListAndTheEmptyListSaysSo() throws Exception {
        File deleted = storeDownload("1001", PKG, md5(apk), apk.length / 2, 45);
        storeDownload("1002", "com.example.kids.mathdrill", "", apk.length, 46);
        openDownloadsTab(2);
        TextView tip = main.findViewById(R.id.txt_tip);
        assertEquals(View.GONE, tip.getVisibility());

        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_delete).performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // The delete text opens a custom dialog, and its positive button confirms the deletion.
        confirm.findViewById(R.id.ios_dialog_btn_pos).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(deleted.exists());
        assertNull(DbHolder.getInstance(app()).getFileInfo("1001"));
        // Confirming removes the file, the database record and the row, which leaves one row.
        assertEquals(1, list.getAdapter().getItemCount());

        // the other app is installed by the system installer
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.kids.mathdrill";
        shadowOf(app().getPackageManager()).installPackage(installed);
        // Uri.parse of "package:" plus the name gives the same package-scheme URI that fromParts
        // builds in TabLayoutMainActivityTest.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.kids.mathdrill")));
        // idleFor advances the main looper clock by 200 ms, so posts delayed within that time also
        // run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(0, list.getAdapter().getItemCount());
        // The no-argument getFileInfo returns every record. Empty means the installed app's record
        // was removed as well.
        assertTrue(DbHolder.getInstance(app()).getFileInfo().isEmpty());
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(main.getString(R.string.no_apps_download_task), tip.getText().toString());
    }
}
