/*
 * Shows a blurred copy of the part of another view that lies behind this ImageView, with its
 * bottom rows fading to transparent. refreshBG snapshots the target through its drawing cache and
 * crops the rectangle this view covers, using both views' on-screen positions. It then blurs that
 * crop with RenderScript and sets the result as this image. The target comes from blurView, which
 * also re-blurs on every RecyclerView scroll. With the two-argument constructor, a pre-draw
 * listener calls refreshBG until one refresh has run with a target set.
 */
package com.jx.market.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

public class BlurBGImageView extends ImageView {

    /**
     * scaleFactor divides the snapshot size before blurring, radius goes to ScriptIntrinsicBlur
     * (which accepts at most 25), and transWeight is the fraction of rows faded at the bottom.
     */
    int scaleFactor = 1;
    int radius = 25;
    float transWeight = 0.2f;

    private Bitmap overlay;

    public BlurBGImageView(Context context) {
        super(context);
    }

    public BlurBGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                // Returning true never cancels the draw; once isInit is set, the listener stays
                // registered but does nothing.
                if (isInit) return true;
                refreshBG();
                return true;
            }
        });
    }

    public BlurBGImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private View view;

    public void blurView(View view) {
        this.view = view;
        if(view instanceof RecyclerView) {
            ((RecyclerView) this.view).addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    refreshBG();
                }
            });
        }
    }

    private boolean isInit;

    public void refreshBG() {
        // The drawing cache has to be enabled and built before getBitmap reads it, and it is
        // disabled again at the end.
        if(view == null) return;

        view.setDrawingCacheEnabled(true);
        view.buildDrawingCache();

        Bitmap btm = null;
        // createBitmap throws if this view's rectangle reaches past the target's cache; that is
        // caught, and the previous image stays.
        try {
            btm = getBitmap(view);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (btm != null) {
            blur(btm, this, radius);
            btm.recycle();
        }
        view.setDrawingCacheEnabled(false);
        isInit = true;
    }

    private void blur(Bitmap bitmap, ImageView image, float radius) {

        // overlay holds the previous blurred intermediate, not the displayed bitmap, which is the
        // faded copy built from it.
        if (overlay != null) {
            overlay.recycle();
        }

        overlay = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() / scaleFactor, bitmap.getHeight() / scaleFactor, false);
        overlay = blur(getContext(), overlay, radius);

        image.setImageBitmap(getTransAlphaBitmap(overlay));
    }

    /**
     * Recycles its input and destroys the RenderScript context before returning, so only the
     * returned bitmap may be used afterwards.
     */
    private Bitmap blur(Context context, Bitmap bitmap, float radius) {

        RenderScript rs = RenderScript.create(context);

        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Allocation input = Allocation.createFromBitmap(rs, bitmap);
        Allocation out = Allocation.createFromBitmap(rs, output);

        // U8_4 means four 8-bit channels per pixel, matching the ARGB_8888 layout of both
        // allocations.
        ScriptIntrinsicBlur blur = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
        blur.setRadius(radius);
        blur.setInput(input);
        blur.forEach(out);

        out.copyTo(output);

        bitmap.recycle();
        rs.destroy();

        return output;
    }

    private Bitmap getBitmap(View view) {
        Bitmap cache = view.getDrawingCache();

        if (null != cache) {

            int width = getWidth();
            int height = getHeight();
            int[] ownLocation = new int[2];
            getLocationOnScreen(ownLocation);

            int[] viewLocation = new int[2];
            view.getLocationOnScreen(viewLocation);

            // This view's offset inside the target: a view at screen (0, 300) over a target at (0,
            // 100) crops from (0, 200) of the cache.
            int x = ownLocation[0] - viewLocation[0];
            int y = ownLocation[1] - viewLocation[1];

            Bitmap bitmap = Bitmap.createBitmap(cache, x, y, width, height);

            return bitmap;
        }

        return null;
    }

    private Bitmap getTransAlphaBitmap(Bitmap sentBitmap) {
        int[] pixels = new int[sentBitmap.getWidth() * sentBitmap.getHeight()];
        sentBitmap.getPixels(pixels, 0, sentBitmap.getWidth(), 0, 0, sentBitmap.getWidth(), sentBitmap.getHeight());

        // Only the bottom transWeight share of rows is faded. Below 5 rows fadeRows is 0 and
        // nothing fades.
        float height = sentBitmap.getHeight() * transWeight;

        float step = (100f / height);
        float alphaPercent = 100f;

        int fadeRows = (int) height;
        // Starts at the first pixel of the fading rows, so the first row already gets a decrement.
        // For example, height 200 fades 40 rows with step = 2.5, taking alpha from 248 on the first
        // row to 0 on the last.
        for(int i = pixels.length - sentBitmap.getWidth() * fadeRows; i < pixels.length; i++) {
            if(i % sentBitmap.getWidth() == 0) {
                alphaPercent -= step;
            }
            int alpha = (int) (alphaPercent * 255 / 100f);
            // The computed alpha replaces the pixel's own alpha instead of scaling it, while the
            // colour channels are kept.
            pixels[i] = (alpha << 24) | (pixels[i] & 0x00FFFFFF);
        }

        return Bitmap.createBitmap(pixels, sentBitmap.getWidth(), sentBitmap.getHeight(), Bitmap.Config.ARGB_8888);
    }
}
