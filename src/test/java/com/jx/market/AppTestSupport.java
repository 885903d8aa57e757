package com.jx.market;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import com.jx.market.ui.v2.util.V2Utils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import org.robolectric.RuntimeEnvironment;

import stubserver.MarketStubServer;

/** Runs the stub server for the tests and waits for the app's asynchronous work. */
public final class AppTestSupport {
    public static final Path DATA = Paths.get("stubs/market-data.json");
    private static MarketStubServer server;
    private static Path serving;

    private AppTestSupport() {
    }

    /** Serves the shipped data file (restarting the server if a test changed it). */
    public static void serveShippedData() {
        serve(DATA);
    }

    /** Serves a copy of the shipped data file edited by the test. */
    public static void serveEditedData(UnaryOperator<String> edit) {
        try {
            Path copy = Files.createTempFile("market-data", ".json");
            copy.toFile().deleteOnExit();
            Files.write(copy, edit.apply(new String(Files.readAllBytes(DATA), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8));
            serve(copy);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static synchronized void serve(Path data) {
        if (server != null && data.equals(serving)) {
            return;
        }
        if (server != null) {
            server.stop();
        }
        try {
            server = MarketStubServer.start(data);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        serving = data;
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper until the condition holds, failing after timeoutMs. */
    public static void waitFor(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void waitFor(String what, BooleanSupplier condition) {
        waitFor(what, condition, 15000);
    }

    /** Waits until an activity of the given class has been started, and returns its intent. */
    public static Intent waitForStarted(Class<? extends Activity> cls) {
        Intent[] found = new Intent[1];
        waitFor(cls.getSimpleName() + " to start", () -> {
            Intent next;
            while ((next = shadowOf(app()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(cls.getName())) {
                    found[0] = next;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * A user's tap: a moment after the last one, as the app's click debounce (V2Utils.isFastClick,
     * on the uptime clock, which Robolectric starts afresh for every test) expects.
     */
    public static void tap(View view) {
        aMomentLater();
        view.performClick();
    }

    /** Lets the next tap through the app's click debounce, as a user's pause would. */
    public static void aMomentLater() {
        try {
            Field last = V2Utils.class.getDeclaredField("sLastClickTime");
            last.setAccessible(true);
            last.setLong(null, 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The text of the QR code that the screen shows in its icon_qrcode view. */
    public static String qrCode(Activity page) {
        ImageView view = page.findViewById(com.jx.market.R.id.icon_qrcode);
        waitFor("the QR code", () -> view.getDrawable() != null);
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))),
                    Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
