/*
 * Drives the downloaded-APK list screen by the route a user takes. openFileManager builds the main
 * tab screen against the shipped data, switches to the Mine tab and taps the row at adapter
 * position 3. It then builds the file manager from the intent that tap started. Each test first
 * writes files into the jx/market folder of external storage and, where needed, registers packages
 * with the shadow package manager, so the rows and their status labels come from disk and from
 * what is installed. The tests then check those labels and what a tap on a status label starts.
 */
package com.jx.market.ui;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.tap;
import static com.jx.market.AppTestSupport.waitFor;
import static com.jx.market.AppTestSupport.waitForStarted;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.session.Session;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Mine → settings row: the downloaded APK files in <external storage>/jx/market. */
@RunWith(RobolectricTestRunner.class)
public class FileManagerActivityV2Test {

    /**
     * findViewHolderForAdapterPosition returns null for a row the RecyclerView has not laid out,
     * so position 3 is scrolled to and waited for before its row is tapped.
     */
    private static FileManagerActivityV2 openFileManager() {
        AppTestSupport.serveShippedData();
        TabLayoutMainActivity main = Robolectric.buildActivity(TabLayoutMainActivity.class).setup().get();
        main.findViewById(R.id.action_mine).performClick();
        RecyclerView rows = main.findViewById(R.id.apps_content);
        rows.scrollToPosition(3);
        waitFor("the settings row", () -> rows.findViewHolderForAdapterPosition(3) != null);
        tap(rows.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.item_cl));
        // The file manager is not started for the test directly: the intent that the tap started
        // is captured and passed to buildActivity, so the screen opens with whatever that row put
        // in it.
        return Robolectric.buildActivity(FileManagerActivityV2.class, waitForStarted(FileManagerActivityV2.class)).setup().get();
    }

    /**
     * The cast is unchecked, so id must name a TextView inside row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsTheDownloadedApksWithTheirStatusAndATapInstallsOne() throws Exception {
        // mkdirs creates the folder when it is absent; without it, Files.write below throws
        // NoSuchFileException because the parent directory is missing.
        File dir = new File(Environment.getExternalStorageDirectory(), "jx/market");
        dir.mkdirs();
        Files.write(new File(dir, "com.example.kids.maze.apk").toPath(), new byte[2048]);
        // notes.txt is not an APK, and the wait for exactly two rows shows that the list leaves it
        // out.
        Files.write(new File(dir, "notes.txt").toPath(), new byte[10]);
        // an installed app, at the catalogue's version, whose APK is still there
        File snake = new File(dir, "com.example.kids.snake.apk");
        Files.write(snake.toPath(), new byte[1024]);
        // Dating snake a minute earlier than maze puts maze at child 0 and snake at child 1, so
        // the rows are checked newest first.
        snake.setLastModified(System.currentTimeMillis() - 60000);
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.kids.snake";
        installed.versionCode = 4;
        // Registering snake with the shadow package manager is what makes its row read installed,
        // while maze, which has no package, reads downloaded.
        shadowOf(app().getPackageManager()).installPackage(installed);

        FileManagerActivityV2 files = openFileManager();
        ListView list = files.findViewById(R.id.list_files);
        waitFor("the rows", () -> list.getChildCount() == 2);
        View maze = list.getChildAt(0);
        assertEquals("com.example.kids.maze", text(maze, R.id.txt_name));
        // 2048 bytes show as 2.05 kB: 2048 / 1000 = 2.048, rounded to two places, so sizes are
        // counted in units of 1000 bytes rather than 1024.
        assertEquals("2.05 kB", text(maze, R.id.txt_size));
        assertEquals(files.getString(R.string.download_status_downloaded), text(maze, R.id.txt_status));
        assertEquals(files.getString(R.string.download_status_installed), text(list.getChildAt(1), R.id.txt_status));

        // Tapping the status of a downloaded, uninstalled APK starts the package installer with a
        // file-provider content URI instead of a file path; the path in that URI is the external
        // root name followed by jx/market and the file name.
        maze.findViewById(R.id.txt_status).performClick();
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content://com.jx.market.fileprovider/external/jx/market/com.example.kids.maze.apk",
                install.getData().toString());
    }

    @Test
    public void theFileOfAnAppWithAnUpdateOffersItAndATapDownloadsIt() throws Exception {
        String pkg = "com.example.kids.abcenglish";
        File dir = new File(Environment.getExternalStorageDirectory(), "jx/market");
        dir.mkdirs();
        // Only the APK is on disk here; whether its row offers an update depends on the Session
        // update list that the main screen fills below.
        Files.write(new File(dir, pkg + ".apk").toPath(), new byte[1024]);
        // the watch has version code 1, the catalogue 3; the main screen's check finds the update
        PackageInfo old = new PackageInfo();
        old.packageName = pkg;
        old.versionCode = 1;
        old.applicationInfo = new ApplicationInfo();
        old.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(old);
        // The main screen is built once before the file manager is opened, so its update check can
        // run; the wait on getUpdateList stops the file manager from opening before the package
        // has been listed.
        AppTestSupport.serveShippedData();
        Robolectric.buildActivity(TabLayoutMainActivity.class).setup();
        waitFor("the update check", () -> Session.get(app()).getUpdateList().containsKey(pkg));

        FileManagerActivityV2 files = openFileManager();
        ListView list = files.findViewById(R.id.list_files);
        waitFor("the row", () -> list.getChildCount() == 1);
        // While an update is pending, the label reads operation_update rather than installed, and
        // a tap downloads the new version until the label turns to downloaded.
        assertEquals(files.getString(R.string.operation_update), text(list.getChildAt(0), R.id.txt_status));
        list.getChildAt(0).findViewById(R.id.txt_status).performClick();
        waitFor("the new version's download", () -> files.getString(R.string.download_status_downloaded)
                .equals(text(list.getChildAt(0), R.id.txt_status)));
        // Session's downloading list is keyed by package name, and the URL it holds names version
        // 3 from the catalogue, not the installed version 1.
        assertEquals("http://market.example:7700/files/apk/" + pkg + "-3.apk",
                Session.get(app()).getDownloadingList().get(pkg).mDownloadUrl);
    }

    @Test
    public void withoutDownloadsSaysSo() {
        // No APK is written in this test, so the list has no rows and the tip view has to be
        // visible.
        FileManagerActivityV2 files = openFileManager();
        assertEquals(View.VISIBLE, files.findViewById(R.id.txt_tip).getVisibility());
    }
}
