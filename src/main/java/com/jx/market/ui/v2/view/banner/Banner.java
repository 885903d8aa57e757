/*
 * Keeps its own copy of the image list, and start() builds a fresh adapter over it, so images set
 * after start() appear only when start() is called again. Auto-turning is one Runnable posted on a
 * main-thread handler. schedule() removes that Runnable before posting it again, so a touch,
 * re-attach or start never leaves two turns pending. Each turn moves one page forward and reposts
 * itself.
 */
package com.jx.market.ui.v2.view.banner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.jx.market.ui.v2.view.banner.listener.OnBannerListener;
import com.jx.market.ui.v2.view.banner.loader.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * A pager of images that turns by itself every few seconds once {@link #start()} is called.
 * Images are put in place by the {@link ImageLoader}; a tap reports the image's position in the
 * list given to {@link #setImages(List)}. Turning pauses while a finger is down and while the
 * banner is off the window.
 */
public class Banner extends FrameLayout {
    /**
     * Wait before each turn, including the first turn after start, after a touch ends and after
     * re-attaching.
     */
    private static final long DELAY_MS = 3000;

    private final ViewPager mViewPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Object> mImages = new ArrayList<>();
    private ImageLoader mImageLoader;
    private OnBannerListener mListener;
    /**
     * Set by start(); until then, attaching or touching the banner posts nothing.
     */
    private boolean mStarted;

    private final Runnable mTurn = new Runnable() {
        @Override
        public void run() {
            int count = mImages.size();
            // With one image or none there is nothing to turn to, so the chain ends and is not
            // reposted.
            if (count > 1) {
                // With 4 images on page 3, next is (3 + 1) % 4 = 0. That jump back is not
                // animated, so the pager does not scroll back across every page.
                int next = (mViewPager.getCurrentItem() + 1) % count;
                mViewPager.setCurrentItem(next, next != 0);
                mHandler.postDelayed(this, DELAY_MS);
            }
        }
    };

    public Banner(Context context) {
        this(context, null);
    }

    public Banner(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public Banner setImageLoader(ImageLoader imageLoader) {
        mImageLoader = imageLoader;
        return this;
    }

    public Banner setImages(List<?> images) {
        // The images are copied, so later changes to the caller's list do not reach the pager; a
        // null list empties the banner.
        mImages.clear();
        if (images != null) {
            mImages.addAll(images);
        }
        return this;
    }

    public Banner setOnBannerListener(OnBannerListener listener) {
        mListener = listener;
        return this;
    }

    /** Builds the pages from the images set so far and starts turning them. */
    public Banner start() {
        // A new adapter each call rebuilds every page from the images held now.
        mViewPager.setAdapter(new ImagePagerAdapter());
        mStarted = true;
        schedule();
        return this;
    }

    private void schedule() {
        mHandler.removeCallbacks(mTurn);
        if (mStarted && mImages.size() > 1) {
            mHandler.postDelayed(mTurn, DELAY_MS);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // A finger down cancels the pending turn so the page does not move under the user; up
            // or cancel restarts the full delay.
            mHandler.removeCallbacks(mTurn);
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            schedule();
        }
        // Events still reach the pager, so swiping works while turning is paused.
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A detached banner stops turning here; onAttachedToWindow reposts the turn, but only once
        // started.
        mHandler.removeCallbacks(mTurn);
        super.onDetachedFromWindow();
    }

    private class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Each page is a new ImageView, and destroyItem removes pages the pager drops, so the
            // loader runs again whenever a page is recreated.
            ImageView imageView = new ImageView(getContext());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (mImageLoader != null) {
                mImageLoader.displayImage(getContext(), mImages.get(position), imageView);
            }
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        // position is the index in the image list, because the adapter has exactly
                        // one page per image.
                        mListener.OnBannerClick(position);
                    }
                }
            });
            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
