/*
 * Runs SplashActivity, and whatever app activities it opens, under Robolectric for a wall-clock
 * span, using a list as the back stack. Each pass idles the main looper, builds every newly
 * started activity of the app's own package and drops the ones that are finishing. Afterwards the
 * newest showing dialog, or else the last live activity, is taken as the screen, and its visible
 * texts are printed depth-first.
 */
package com.jx.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jx.market.ui.SplashActivity;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (build/start-app.sh), not a test: launches the manifest's launcher activity
 * against the stub server, with the launcher's values and the ad app stand-in in place
 * (TestMyApplication), lets it run for -Dstart.seconds (default 5), then prints the screen's
 * activity and visible texts and, with native graphics, writes target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppTestSupport.serveShippedData();
        List<Activity> stack = new ArrayList<>();
        stack.add(Robolectric.buildActivity(SplashActivity.class).setup().get());
        // The span is read in seconds from the start.seconds system property, so the default 5
        // gives end = now + 5000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("start.seconds", 5);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // the host's part: launch what the app starts, drop what it finishes
            Intent next;
            // Every started intent is drained on each pass; an intent with no component or for
            // another package is consumed but not launched.
            while ((next = shadowOf(AppTestSupport.app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null
                        && next.getComponent().getPackageName().equals(AppTestSupport.app().getPackageName())) {
                    Class<? extends Activity> cls =
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    // Building with the intent hands the activity its extras, and setup takes it
                    // through create, start and resume.
                    stack.add(Robolectric.buildActivity(cls, next).setup().get());
                }
            }
            // Removing finishing activities keeps the last element as the live top screen.
            stack.removeIf(Activity::isFinishing);
            // The sleep gives the app's background threads, such as those talking to the stub
            // server, time to run between idles.
            Thread.sleep(50);
        }

        Activity top = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        Dialog dialog = ShadowDialog.getLatestDialog();
        boolean dialogShown = dialog != null && dialog.isShowing();
        // A showing dialog wins over the activity beneath it.
        View screen = dialogShown ? dialog.getWindow().getDecorView()
                : top != null ? top.getWindow().getDecorView() : null;
        System.out.println("== on screen: " + (top == null ? "nothing (the app closed)" : top.getClass().getName())
                + (dialogShown ? ", with a dialog" : ""));
        if (screen == null) {
            return;
        }
        List<String> texts = new ArrayList<>();
        collectTexts(screen, texts);
        for (String t : texts) {
            System.out.println("   " + t);
        }
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // Each side is at least 1 because createBitmap rejects a zero width or height, as a
            // view that was never laid out would give.
            Bitmap bmp = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()),
                    Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/start-app.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== screen written to target/start-app.png");
        }
    }

    private static void collectTexts(View v, List<String> out) {
        // A view that is not visible hides its whole subtree, so its children are skipped too.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            // Newlines become spaces so that each text prints on one line.
            out.add(((TextView) v).getText().toString().replace('\n', ' '));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
