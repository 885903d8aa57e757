/*
 * Checks that the update library's R id for the download dialog layout equals the app's own R id
 * for it. It then inflates that layout through the library's ids and finds its progress bar and
 * its progress and speed texts.
 */
package com.jx.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Layouts that shipped code reaches through its fixed-id R classes resolve to those numbers. */
@RunWith(RobolectricTestRunner.class)
public class FixedIdResourcesTest {

    @Test
    public void updateDialogLayoutInflatesThroughTheShippedR() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals(com.jx.updatelibrary.R.layout.jjdxm_download_dialog, R.layout.jjdxm_download_dialog);
        // Inflating with no parent is enough here, because only the view tree and its ids are
        // checked, not layout params.
        View v = LayoutInflater.from(ctx).inflate(com.jx.updatelibrary.R.layout.jjdxm_download_dialog, null);
        ProgressBar bar = v.findViewById(com.jx.updatelibrary.R.id.jjdxm_update_progress_bar);
        assertEquals(100, bar.getMax());
        assertTrue(v.findViewById(com.jx.updatelibrary.R.id.jjdxm_update_progress_text) instanceof TextView);
        assertTrue(v.findViewById(com.jx.updatelibrary.R.id.jjdxm_update_speed_text) instanceof TextView);
    }
}
