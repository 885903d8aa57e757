/*
 * Saves downloaded files straight into the download database, then opens V2DownloadingActivityV2
 * step by step, so an adapter observer can be registered between create and the rest of the
 * lifecycle. downloaded writes one FileInfo per call, with version 1.0.0 and a file under the
 * external files dir. The test has one app the catalogue knows and one it does not, and checks
 * that the known one is still listed.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The v2 task list, opened as the settings page's task row opens it. */
@RunWith(RobolectricTestRunner.class)
public class V2DownloadingActivityV2Test {

    /**
     * appid becomes the FileInfo id; the URL and the file path are built from the package name.
     */
    private static void downloaded(String appid, String pkg, String name) {
        FileInfo info = new FileInfo();
        info.setId(appid);
        info.setPackageName(pkg);
        info.setVersion("1.0.0");
        info.setDownloadUrl("http://market.example:7700/files/apk/" + pkg + "-1.apk");
        info.setFilePath(new File(app().getExternalFilesDir(null), pkg + ".apk").getPath());
        info.setAppName(name);
        info.setDownloadStatus(46);
        DbHolder.getInstance(app()).saveFile(info);
    }

    @Test
    public void aDownloadWhoseDetailCannotBeHadLeavesTheOthersListed() {
        AppTestSupport.serveShippedData();
        downloaded("1002", "com.example.kids.mathdrill", "Math口算");
        // an app the catalogue no longer has: its detail request fails
        downloaded("1999", "com.example.kids.gone", "已下架");

        ActivityController<V2DownloadingActivityV2> tasks = Robolectric.buildActivity(V2DownloadingActivityV2.class,
                new Intent().setClassName(app().getPackageName(), V2DownloadingActivityV2.class.getName())).create();
        RecyclerView list = tasks.get().findViewById(R.id.rcv_article);
        // the list is handed to the adapter once every detail request has answered
        int[] handed = new int[1];
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                handed[0]++;
            }
        });
        // The rest of the lifecycle runs only after the observer is in place, so a change made
        // during start or resume is counted.
        tasks.start().postCreate(null).resume().visible();
        waitFor("the list to be handed over", () -> handed[0] > 0);
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(0) != null);
        // One row only: the download with id 1999 is left out while 1002 stays.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Math口算", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_name)).getText().toString());
    }
}
