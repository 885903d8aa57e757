/*
 * Opens the downloading, update and uninstall screens from the row list of AdminMainActivity's
 * manage tab and checks each screen's first row. The download tests tap that row's button and poll
 * the Session's downloading list, keyed by package name, until the entry succeeds. They then
 * compare the saved file byte for byte with what the stub server serves at the APK address.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.Html;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.apapter.UpdateAdapter;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;

import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The manage tab of the older main screen: its download list and update list. */
@RunWith(RobolectricTestRunner.class)
public class AdminMainActivityTest {
    private static final String ABC = "com.example.kids.abcenglish";
    /**
     * Both the download and the final check read this address, so the expected bytes always come
     * from the server that is running at the time.
     */
    private static final String ABC_APK_URL = "http://market.example:7700/files/apk/" + ABC + "-3.apk";

    /** HomeTabActivity's manage tab → row: the screen that the row opens. */
    private static <T extends Activity> T openRow(int row, Class<T> screen) {
        AdminMainActivity admin = Robolectric.buildActivity(AdminMainActivity.class).setup().get();
        // The row list is the first child of the activity's content frame, and the click passes
        // the row as both position and id.
        ListView rows = (ListView) ((ViewGroup) admin.findViewById(android.R.id.content)).getChildAt(0);
        rows.performItemClick(null, row, row);
        // Under Robolectric the click only records the started intent; waitForStarted pulls that
        // intent and the screen is built from it, so its extras arrive.
        return Robolectric.buildActivity(screen, waitForStarted(screen)).setup().get();
    }

    private static RecyclerView firstRowShown(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.rcv_article);
        // Rows are bound asynchronously, so position 0 has no view holder until its data has
        // loaded and been laid out.
        waitFor("the first row", () -> list.findViewHolderForAdapterPosition(0) != null);
        return list;
    }

    private static DownloadInfo abcDownload() {
        // The entry can be null before the download is recorded, which is why the wait for the
        // failure checks for null first.
        return Session.get(app()).getDownloadingList().get(ABC);
    }

    private static void assertDownloadedToTheEnd() throws Exception {
        waitFor("the download to finish", () -> abcDownload().mStatus == DownloadManager.Impl.STATUS_SUCCESS);
        try (InputStream in = new URL(ABC_APK_URL).openStream()) {
            // Comparing every byte means a truncated or padded file fails the test, not only a
            // missing one.
            assertArrayEquals(in.readAllBytes(), Files.readAllBytes(Paths.get(abcDownload().mFilePath)));
        }
    }

    @Test
    public void aFailedDownloadTappedInTheDownloadListDownloadsAgainToTheEnd() throws Exception {
        // the first try fails: the server has no file at that address yet
        AppTestSupport.serveEditedData(s -> s.replace("\"packagename\": \"" + ABC + "\"", "\"packagename\": \"" + ABC + "2\""));
        // The request goes straight to the Session's download manager, with ABC as its package,
        // which is the key of its entry in the downloading list.
        Session.get(app()).getDownloadManager().enqueue(
                new DownloadManager.Request(Uri.parse(ABC_APK_URL)).setTitle("ABC英语").setPackageName(ABC));
        // The HTTP 404 from the edited server is kept as the entry's status.
        waitFor("the download to fail", () -> abcDownload() != null && abcDownload().mStatus == 404);

        // The shipped path differs from the edited copy, so the server restarts on the shipped
        // data, where the file is served.
        AppTestSupport.serveShippedData();
        RecyclerView list = firstRowShown(openRow(0, DownloadingActivity.class));
        AppTestSupport.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_download));
        assertDownloadedToTheEnd();
    }

    @Test
    public void theUninstallListShowsAnAppWhoseLabelIsStyledByItsText() {
        AppTestSupport.serveShippedData();
        PackageInfo abc = new PackageInfo();
        abc.packageName = ABC;
        abc.applicationInfo = new ApplicationInfo();
        abc.applicationInfo.packageName = ABC;
        // The label is a Spanned with a bold part, and the row must show its plain characters,
        // ABC英语.
        abc.applicationInfo.nonLocalizedLabel = Html.fromHtml("<b>ABC</b>英语", Html.FROM_HTML_MODE_LEGACY);
        shadowOf(app().getPackageManager()).installPackage(abc);
        RecyclerView list = firstRowShown(openRow(2, UninstallManagerActivity.class));
        assertEquals("ABC英语", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.txt_name))
                .getText().toString());
    }

    @Test
    public void anUpdateStartedInTheUpdateListDownloadsToTheEnd() throws Exception {
        AppTestSupport.serveShippedData();
        PackageInfo old = new PackageInfo();
        old.packageName = ABC;
        // Installing version 1 gives the update check an installed ABC to compare against the
        // served data.
        old.versionCode = 1;
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = ABC;
        shadowOf(app().getPackageManager()).installPackage(old);
        boolean[] checked = new boolean[1];
        // Only success sets the flag; an error leaves it false, so the wait below fails after its
        // default 15 seconds.
        MarketAPI.checkUpgrade(app(), new ApiAsyncTask.ApiRequestListener() {
            @Override
            public void onSuccess(int method, Object result) {
                checked[0] = true;
            }

            @Override
            public void onError(int method, int statusCode) {
            }
        });
        waitFor("the upgrade check", () -> checked[0]);

        RecyclerView list = firstRowShown(openRow(1, UpgradeActivity.class));
        AppTestSupport.tap(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_download));
        assertDownloadedToTheEnd();
        // the row follows the download to its file
        waitFor("the row's file", () -> abcDownload().mFilePath.equals(((UpdateAdapter) list.getAdapter()).getItem(0).mFilePath));
    }
}
