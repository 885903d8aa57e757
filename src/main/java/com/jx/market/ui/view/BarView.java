/*
 * Draws a thin vertical scroll indicator for a RecyclerView or NestedScrollView attached through
 * one of the setters. Those setters also hook scroll, touch and, for SmartRefreshLayout,
 * pull-offset listeners on the target. Each listener calls invalidate, which redraws the bar from
 * the target's scroll range, offset and extent, then restarts a one-second timer after which the
 * bar fades out over another second. The shared offset field carries the refresh layout's pull
 * distance so the thumb can skip a header or footer. setNsvView and setSmartRefreshView also ask a
 * BlurBGImageView to refresh its blurred background on each change.
 */
package com.jx.market.ui.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.view.ScrollingView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.SmartRefreshLayout;

public class BarView extends View {

    /**
     * Scroll source queried by onDrawScrollBar; while it is null nothing is drawn.
     */
    private ScrollingView view;

    /**
     * Track and thumb colours in ARGB, read on every draw; setGreenColor swaps both together.
     */
    int bgColor = 0xFF4E4E4E;
    int barColor = 0xFFFFFFFF;

    public BarView(Context context) {
        super(context);
        initScrollCache(context, null);
    }

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initScrollCache(context, attrs);
    }

    public BarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initScrollCache(context, attrs);
    }

    /**
     * Touch and scroll-change listeners are set and so replace earlier ones, but the RecyclerView
     * scroll listener is added, so calling this twice on the same list registers it twice.
     */
    public void setView(ScrollingView view) {
        this.view = view;
        if(view instanceof RecyclerView) {
            ((RecyclerView) this.view).addOnScrollListener(new RecyclerView.OnScrollListener() {
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    invalidate();
                }
            });
            ((RecyclerView) this.view).setOnTouchListener((v, event) -> {
                //这个 touch 是 RecycleView 的宿主的 touch
                //换个方向想，touch 触摸的是 RecycleView，但是 touch 事件可不一定是给 RecycleView 用的，
                //比如 touch 在 RecycleView 的顶部或底部外边接近 0 的地方，这里将并不是 RecycleView 使用这个 touch 事件，而是 RecycleView 父级使用了。
                setGreenColor(false);
                invalidate();
                setVisibility(VISIBLE);
                // Returning false leaves the touch unconsumed, so the list still receives and
                // scrolls with it.
                return false;
            });
        }
        if(view instanceof NestedScrollView) {
            //TODO 判断如果顶部遮住了，就显示，这样等于只显示第一屏
            ((NestedScrollView) this.view).setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
                @Override
                public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The bar is shown and redrawn while the content can still scroll up; once it
                    // cannot, the bar is set GONE only if scrollY is not 0.
                    if((((NestedScrollView)BarView.this.view).canScrollVertically(-1))) {
                        setVisibility(View.VISIBLE);
                        invalidate();
                    } else {
                        if(scrollY != 0) {
                            setVisibility(View.GONE);
                        }
                    }
                }
            });

            ((NestedScrollView) this.view).setOnTouchListener((v, event) -> {
                // Content that fits without scrolling in either direction leaves the bar as it is,
                // so touches there bring up no indicator.
                boolean canScrollDown = ((NestedScrollView)this.view).canScrollVertically(1);
                boolean canScrollUp = ((NestedScrollView)this.view).canScrollVertically(-1);
                if(!canScrollDown && !canScrollUp) {
                    return false;
                }
                setGreenColor(false);
                invalidate();
                setVisibility(VISIBLE);
                return false;
            });
        }
    }

    /**
     * Unlike setView, scrolling here redraws without changing visibility and also asks b to
     * re-blur on every scroll step.
     */
    public void setNsvView(NestedScrollView v, BlurBGImageView b) {
        this.view = v;
        v.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (v1, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            invalidate();
            b.refreshBG();
        });

        v.setOnTouchListener((v1, event) -> {
            setGreenColor(false);
            invalidate();
            return false;
        });
    }

    /**
     * offset stores the negated y reported by the refresh layout, which onDrawScrollBar uses to
     * shift or shorten the thumb.
     */
    public void setView(ScrollingView view, SmartRefreshLayout sr) {
        setView(view);
        sr.setOffsetListener(new SmartRefreshLayout.OffsetListener(){
            public void offset(boolean moveUpOrDown, int y) {
                if(offset != y) {
                    offset = -y;
                    setGreenColor(false);
                    invalidate();
                }
            }
        });
    }

    /**
     * Tracks the same offset as the two-argument setView but attaches no scroll source, so nothing
     * is drawn until view is set by another setter.
     */
    public void setSmartRefreshView(SmartRefreshLayout sr, BlurBGImageView b) {
        sr.setOffsetListener(new SmartRefreshLayout.OffsetListener(){
            public void offset(boolean moveUpOrDown, int y) {
                if(offset != y) {
                    offset = -y;
                    setGreenColor(false);
                    invalidate();
                    b.refreshBG();
                }
            }
        });
    }

    /**
     * paint is a field initialised before any constructor body runs, so it is usable here; round
     * caps make both line ends semicircles of radius width/2.
     */
    private void initScrollCache(Context context, AttributeSet attrs) {
        paint.setStrokeCap(Paint.Cap.ROUND);
    }

    int width;
    int height;
    float offset = 0;

    /**
     * The stroke width equals the view width, so each vertical line fills the view horizontally.
     */
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
        paint.setStrokeWidth(w);
        height = h;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        onDrawScrollBar(canvas);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * Scroll values are mapped onto the track length height - width. For example, height 500,
     * width 10, range 1000, scroll offset 200, extent 400 and offset 0 give unit 0.49, start 103
     * and end 299.
     */
    private void onDrawScrollBar(Canvas canvas) {
        if(view == null) return;
        float start = 0;
        float end = 0;
        if(offset < 0) {//SmartRefreshLayout 上拉加载更多后，获取高度，忽略底部的 Footer
            // With offset -50, scroll offset 600 and the same sizes, start is 5 + 0.49 * 650 =
            // 323.5 and end is the track bottom, 495; the min keeps start below the end of the
            // range.
            float unit = (height - width) * 1f / view.computeVerticalScrollRange();
            start = width / 2f +  unit * Math.min(view.computeVerticalScrollRange() - 1, view.computeVerticalScrollOffset() - offset);
            end = width / 2f +  unit * view.computeVerticalScrollRange();
        } else {//SmartRefreshLayout 下拉更新后，忽略顶部的 Header 高度
            // A positive offset shortens the thumb by that many scroll units, but never below one
            // unit.
            float unit = (height - width) * 1f / view.computeVerticalScrollRange();
            start = width / 2f +  unit * view.computeVerticalScrollOffset();
            end = unit * Math.max(1, view.computeVerticalScrollExtent() - offset) + start;
        }
        paint.setColor(bgColor);
        // The track is inset by width/2 at each end so the round caps stay inside the view.
        canvas.drawLine(width / 2f, width / 2f, width / 2f, height - width / 2f, paint);
        paint.setColor(barColor);
        canvas.drawLine(width / 2f ,start, width / 2f, end, paint);
    }

    private final Handler handler = new Handler();
    /**
     * Fades the whole view from opaque to transparent over one second.
     */
    private final Runnable runnable = new Runnable() {
        @Override
        public void run() {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(BarView.this, "alpha", 1, 0);
            alpha.setDuration(1000);
            alpha.start();
        }
    };

    /**
     * Each redraw request makes the bar opaque again and pushes the fade back, so it fades only
     * after a full second without scroll, touch or offset events.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        setAlpha(1);
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }



    /**
     * Only false is passed in this class, restoring the grey track and white thumb.
     */
    public void setGreenColor(boolean isGreenColor) {
        if(isGreenColor) {
            bgColor = 0x8061DF6E;
            barColor = 0xFF61DF6E;
        } else {
            bgColor = 0xFF4E4E4E;
            barColor = 0xFFFFFFFF;
        }
    }
}
