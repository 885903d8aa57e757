/*
 * Enqueues one download through the session's download manager and waits until the session's
 * downloading list has the package. It then opens V2DownloadingActivity by class name and checks
 * that the first row shows the download's title. The wait before building the activity means the
 * row comes from an entry already in the list.
 */
package com.jx.market.ui.v2;

import static com.jx.market.AppTestSupport.app;
import static com.jx.market.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.AppTestSupport;
import com.jx.market.R;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.session.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The older v2 download list, opened as a type-"3" advert opens it. */
@RunWith(RobolectricTestRunner.class)
public class V2DownloadingActivityTest {

    @Test
    public void opensAndListsTheDownloads() {
        AppTestSupport.serveShippedData();
        String abc = "com.example.kids.abcenglish";
        Session.get(app()).getDownloadManager().enqueue(new DownloadManager.Request(
                Uri.parse("http://market.example:7700/files/apk/" + abc + "-3.apk")).setTitle("ABC英语").setPackageName(abc));
        // The list is checked by the same package name given to the request.
        waitFor("the download", () -> Session.get(app()).getDownloadingList().containsKey(abc));

        V2DownloadingActivity downloads = Robolectric.buildActivity(V2DownloadingActivity.class,
                new Intent().setClassName(app().getPackageName(), V2DownloadingActivity.class.getName())).setup().get();
        RecyclerView list = downloads.findViewById(R.id.rcv_article);
        waitFor("the row", () -> list.findViewHolderForAdapterPosition(0) != null);
        // The title given with setTitle is the name the row shows.
        assertEquals("ABC英语", ((TextView) list.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.txt_name)).getText().toString());
    }
}
