/*
 * Full-screen activity base that lets the user swipe the content to the right to close it. Each
 * setContentView overload wraps the given content in a SlideFrame, which watches touches in
 * dispatchTouchEvent. A short first move decides whether the gesture is vertical, in which case it
 * is passed through, or a rightward swipe. A rightward swipe moves contentView with the finger
 * through slideTo. When the finger lifts, SlideAnimation either slides the content off the right
 * edge and then calls onSlideFinish, or snaps it back to 0. Subclasses call one of the
 * setContentView overloads after super.onCreate, and they can override onSlideFinish.
 */
package com.jx.market.ui.v2;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class HorizontalActivity extends FragmentActivity {
    Context context;
    /**
     * The frame that wraps the content. It is created once, and each later setContentView empties
     * it and reuses it.
     */
    protected SlideFrame frameView;
    /**
     * The view that slideTo moves; it must be set by a setContentView call before any touch
     * arrives.
     */
    protected View contentView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        //隐藏最上面的一条.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN , WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void setContentView(int layoutResID) {
        if (frameView == null) {
            frameView = new SlideFrame(this);
        } else {
            frameView.removeAllViews();
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        contentView = inflater.inflate(layoutResID, null);
        frameView.addView(contentView, lp);
        // The frame, not the inflated layout, becomes the window content, so every touch passes
        // through SlideFrame first.
        super.setContentView(frameView);
    }

    @Override
    public void setContentView(View view) {
        if (frameView == null) {
            frameView = new SlideFrame(this);
        } else {
            frameView.removeAllViews();
        }
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentView = view;
        frameView.addView(contentView, params);
        super.setContentView(frameView);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        if (frameView == null) {
            frameView = new SlideFrame(this);
        } else {
            frameView.removeAllViews();
        }
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        contentView = view;
        frameView.addView(contentView, lp);
        // The caller's params apply to the frame in the window, while the content always fills the
        // frame.
        super.setContentView(frameView, params);
    }

    /**
     * Called when the closing animation ends. By default it finishes the activity.
     */
    protected void onSlideFinish() {
        finish();
    }

    /**
     * Moves the content x pixels to the right. View.setX exists from API 11, so older devices
     * shift the content with a left margin of x and a matching negative right margin instead,
     * which keeps its width.
     */
    public void slideTo(int x) {
        if (Build.VERSION.SDK_INT > 10) {
            contentView.setX(x);
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            lp.setMargins(x, 0, -x, 0);
            contentView.setLayoutParams(lp);
        }
    }

    /**
     * Reads back the current offset the same way slideTo wrote it, so an animation can start from
     * wherever the finger left the content.
     */
    public int getSlide() {
        if (Build.VERSION.SDK_INT > 10) {
            return (int) contentView.getX();
        } else {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) contentView.getLayoutParams();
            return lp.leftMargin;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Animation that carries no transformation of its own. Each frame it moves contentView by
     * calling slideTo with a position between from and to over 200 ms, slowing toward the end. For
     * example, going from 300 to 1080, an interpolated time of 0.5 gives 300 + 780 × 0.5 = 690.
     */
    public class SlideAnimation extends Animation {
        private float from, to;

        public SlideAnimation(int from, int to, int offset) {
            this.from = from;
            this.to = to;
            setFillEnabled(false);
            setDuration(200);
            setRepeatCount(0);
            setStartOffset(offset);
            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            float position = from + (to - from ) * interpolatedTime;
            slideTo((int) position);
            super.applyTransformation(interpolatedTime, t);
        }
    }

    public class SlideFrame extends FrameLayout {
        private boolean doNotIntercept;
        private boolean hasChecked;
        private int startX, startY, currentX, currentY;
        /**
         * slideDumping is the movement in pixels that decides the gesture type. doDumping is how
         * far right the finger must travel, at release, for the activity to close.
         */
        private int slideDumping, doDumping;
        private static final int DEFAULT_SLIDE_DUMPING = 8;
        private static final int DEFAULT_DO_DUMPING = 100;
        protected SlideAnimation slideAnimation;

        public void setSlideDumping(int slideDumping) {
            this.slideDumping = dip2px(slideDumping);
        }

        public void setDoDumping(int doDumping) {
            this.doDumping = dip2px(doDumping);
        }

        private void initilize() {
            setSlideDumping(DEFAULT_SLIDE_DUMPING);
            setDoDumping(DEFAULT_DO_DUMPING);
            doNotIntercept = false;
            hasChecked = false;
            setClickable(true);
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        public SlideFrame(Context context, AttributeSet attrs, int defStyle) {
            super(context, attrs, defStyle);
            initilize();
        }

        public SlideFrame(Context context, AttributeSet attrs) {
            super(context, attrs);
            initilize();
        }

        public SlideFrame(Context context) {
            super(context);
            initilize();
        }

        private int dip2px(float dpValue) {
            final float scale = getContext().getResources().getDisplayMetrics().density;
            // Converts dp to pixels and rounds to the nearest pixel. For example, the 8 dp default
            // at density 2.0 gives 16.5, which becomes 16 px.
            return (int) (dpValue * scale + 0.5f);
        }

        @Override
        public boolean onInterceptTouchEvent(MotionEvent event) {
            super.onInterceptTouchEvent(event);
            // The frame takes the events away from its children only after doCheck has recognized
            // a rightward swipe.
            return !doNotIntercept && hasChecked;
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Each new touch starts undecided, so a gesture from an earlier touch does not affect
            // this one.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                startX = (int) event.getX();
                startY = (int) event.getY();
                doNotIntercept = false;
                hasChecked = false;
            } else {
                // Once the gesture is judged vertical, the frame passes every event through
                // untouched until the next down.
                if (doNotIntercept) {
                    return super.dispatchTouchEvent(event);
                }
                currentX = (int) event.getX();
                currentY = (int) event.getY();

                switch (event.getAction()) {
                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        doNotIntercept = false;
                        hasChecked = false;
                        // At release, a rightward travel past doDumping slides the content out to
                        // its full width and closes the activity. A leftward travel past doDumping
                        // is passed on without an animation; the content is already at 0 because
                        // doSlide clamps it there. A shorter travel animates the content back to
                        // 0.
                        if (Math.abs(currentX - startX) > doDumping) {
                            if (currentX > startX) {
                                slideAnimation = new SlideAnimation(getSlide(), contentView.getWidth(), 0);
                            } else {
                                return super.dispatchTouchEvent(event);
                            }
                            slideAnimation.setAnimationListener(new Animation.AnimationListener() {

                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    onSlideFinish();
                                }
                            });
                            startAnimation(slideAnimation);
                        } else {
                            slideAnimation = new SlideAnimation(getSlide(), 0, 0);
                            startAnimation(slideAnimation);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (hasChecked) {
                            doSlide();
                        } else {
                            // While the gesture is still undecided, events keep reaching the
                            // children, so taps and list scrolling work normally.
                            doCheck();
                            return super.dispatchTouchEvent(event);
                        }
                        break;
                }
            }
            return super.dispatchTouchEvent(event);
        }

        /**
         * Vertical movement is tested first, so a diagonal drag counts as scrolling. For example,
         * with a threshold of 16 px, a move from (100,200) to (120,203) gives dy 3 and dx 20,
         * which claims the swipe. Leftward drags are never claimed.
         */
        private void doCheck() {
            if (Math.abs(startY - currentY) > slideDumping) {
                hasChecked = true;
                doNotIntercept = true;
                slideTo(0);
            } else {
                if (currentX - startX > slideDumping) {
                    hasChecked = true;
                    doNotIntercept = false;
                }
            }
        }

        /**
         * Makes the content follow the finger. A drag back past the start point pins it at 0, so
         * it never moves left.
         */
        private void doSlide() {
            if (currentX > startX) {
                slideTo(currentX - startX);
            } else {
                slideTo(0);
            }
        }
    }

}
