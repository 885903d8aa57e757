package com.jx.market.ui.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jx.market.ui.pullableview.Pullable;

/**
 * Pull down past the header height to refresh, pull up at the bottom past the footer height to
 * load more. The content is the layout's children from XML; the first one that implements
 * {@link Pullable} decides whether a pull may start (without one, the first child is asked
 * whether it can still scroll). Finish a gesture with {@link #refreshFinish(int)} or
 * {@link #loadmoreFinish(int)}.
 */
public class PullToRefreshLayout extends RelativeLayout {
    private static final int SUCCEED = 0;
    /** loadmoreFinish only: there is nothing more to load. */
    private static final int NO_MORE = 2;

    private static final int STATE_INIT = 0;
    private static final int STATE_REFRESHING = 1;
    private static final int STATE_LOADING = 2;
    private static final int STATE_DONE = 3;

    private static final float RESISTANCE = 2f;
    private static final int RESULT_SHOW_MS = 600;

    public interface OnRefreshListener {
        void onRefresh(PullToRefreshLayout pullToRefreshLayout);

        void onLoadMore(PullToRefreshLayout pullToRefreshLayout);
    }

    private OnRefreshListener mListener;
    private final TextView mHeader;
    private final TextView mFooter;
    private final int mTriggerDistance;
    private int mState = STATE_INIT;
    /** Offset of the content: positive while pulled down, negative while pulled up. */
    private float mOffset;
    private float mLastY;
    private boolean mDragging;
    private ValueAnimator mAnimator;

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mTriggerDistance = (int) (60 * getResources().getDisplayMetrics().density);
        mHeader = makeTip(context);
        mFooter = makeTip(context);
        addView(mHeader);
        addView(mFooter);
    }

    private TextView makeTip(Context context) {
        TextView tv = new TextView(context);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(Color.GRAY);
        tv.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mTriggerDistance));
        return tv;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        mListener = listener;
    }

    /** Ends a refresh: 0 succeeded, anything else failed. */
    public void refreshFinish(int refreshResult) {
        mHeader.setText(refreshResult == SUCCEED ? "刷新成功" : "刷新失败");
        finish();
    }

    /** Ends a load-more: 0 succeeded, 2 nothing more to load, anything else failed. */
    public void loadmoreFinish(int refreshResult) {
        if (refreshResult == SUCCEED) {
            mFooter.setText("加载成功");
        } else if (refreshResult == NO_MORE) {
            mFooter.setText("没有更多了");
        } else {
            mFooter.setText("加载失败");
        }
        finish();
    }

    private void finish() {
        if (mState == STATE_INIT && mOffset == 0) {
            return;
        }
        mState = STATE_DONE;
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mState == STATE_DONE) {
                    animateOffsetTo(0);
                }
            }
        }, RESULT_SHOW_MS);
    }

    private View getPullable() {
        View first = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == mHeader || child == mFooter) {
                continue;
            }
            if (child instanceof Pullable) {
                return child;
            }
            if (first == null) {
                first = child;
            }
        }
        return first;
    }

    private boolean canPullDown() {
        View v = getPullable();
        if (v == null) {
            return false;
        }
        if (v instanceof Pullable) {
            return ((Pullable) v).canPullDown();
        }
        return v.getVisibility() != View.VISIBLE || !v.canScrollVertically(-1);
    }

    private boolean canPullUp() {
        View v = getPullable();
        if (v == null) {
            return false;
        }
        if (v instanceof Pullable) {
            return ((Pullable) v).canPullUp();
        }
        return v.getVisibility() != View.VISIBLE || !v.canScrollVertically(1);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastY = ev.getY();
                mDragging = false;
                break;
            case MotionEvent.ACTION_MOVE: {
                float dy = ev.getY() - mLastY;
                mLastY = ev.getY();
                if (mState != STATE_INIT) {
                    break;
                }
                boolean pulling = false;
                if (mOffset > 0 || (mOffset == 0 && dy > 0 && canPullDown())) {
                    setOffset(Math.max(0, mOffset + dy / RESISTANCE));
                    pulling = true;
                } else if (mOffset < 0 || (mOffset == 0 && dy < 0 && canPullUp())) {
                    setOffset(Math.min(0, mOffset + dy / RESISTANCE));
                    pulling = true;
                }
                if (pulling) {
                    if (!mDragging) {
                        // The content stops following this gesture once the layout takes it.
                        mDragging = true;
                        cancelAnimator();
                        MotionEvent cancel = MotionEvent.obtain(ev);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                    }
                    return true;
                }
                if (mDragging) {
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    release();
                    return true;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void release() {
        if (mState != STATE_INIT) {
            return;
        }
        if (mOffset >= mTriggerDistance) {
            mState = STATE_REFRESHING;
            mHeader.setText("正在刷新...");
            animateOffsetTo(mTriggerDistance);
            if (mListener != null) {
                mListener.onRefresh(this);
            }
        } else if (-mOffset >= mTriggerDistance) {
            mState = STATE_LOADING;
            mFooter.setText("正在加载...");
            animateOffsetTo(-mTriggerDistance);
            if (mListener != null) {
                mListener.onLoadMore(this);
            }
        } else {
            animateOffsetTo(0);
        }
    }

    private void setOffset(float offset) {
        mOffset = offset;
        if (mState == STATE_INIT) {
            if (offset > 0) {
                mHeader.setText(offset >= mTriggerDistance ? "释放立即刷新" : "下拉刷新");
            } else if (offset < 0) {
                mFooter.setText(-offset >= mTriggerDistance ? "释放立即加载" : "上拉加载更多");
            }
        }
        requestLayout();
    }

    private void cancelAnimator() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    private void animateOffsetTo(final float target) {
        cancelAnimator();
        mAnimator = ValueAnimator.ofFloat(mOffset, target);
        mAnimator.setDuration(200);
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                mOffset = (Float) animation.getAnimatedValue();
                requestLayout();
            }
        });
        mAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean mCancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                mCancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (mCancelled) {
                    return;
                }
                mOffset = target;
                requestLayout();
                if (target == 0 && mState == STATE_DONE) {
                    mState = STATE_INIT;
                }
            }
        });
        mAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int offset = (int) mOffset;
        int width = r - l;
        int height = b - t;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != mHeader && child != mFooter && offset != 0) {
                child.offsetTopAndBottom(offset);
            }
        }
        mHeader.layout(0, offset - mTriggerDistance, width, offset);
        mFooter.layout(0, height + offset, width, height + offset + mTriggerDistance);
    }

    @Override
    protected void onDetachedFromWindow() {
        cancelAnimator();
        super.onDetachedFromWindow();
    }
}
