// Stand-in for SwipeRecyclerView 1.x (com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView); the
// served build is on the old support RecyclerView. This one extends the androidx RecyclerView and does
// the load-more part: when the last item comes into view after a scroll and more data is expected, the
// listener is called once, until loadMoreFinish. Swipe menus and the default footer view are not drawn.
package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class SwipeMenuRecyclerView extends RecyclerView {

    private LoadMoreListener mLoadMoreListener;
    private boolean mLoading = false;
    // As in the library: nothing is loaded before the first loadMoreFinish says more is there.
    private boolean mDataEmpty = true;
    private boolean mHasMore = false;

    public SwipeMenuRecyclerView(Context context) {
        this(context, null);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (isLastItemVisible()) {
                    dispatchLoadMore();
                }
            }
        });
    }

    /**
     * In the library this adds its default "loading / no more data" footer view; that view is not
     * drawn here, and loading more works without it.
     */
    public void useDefaultLoadMore() {
    }

    public void setLoadMoreListener(LoadMoreListener listener) {
        mLoadMoreListener = listener;
    }

    /**
     * Ends a load.
     *
     * @param dataEmpty whether the loaded page was empty
     * @param hasMore   whether another page can be loaded
     */
    public void loadMoreFinish(boolean dataEmpty, boolean hasMore) {
        mLoading = false;
        mDataEmpty = dataEmpty;
        mHasMore = hasMore;
    }

    private void dispatchLoadMore() {
        if (mLoading || mDataEmpty || !mHasMore || mLoadMoreListener == null) {
            return;
        }
        mLoading = true;
        mLoadMoreListener.onLoadMore();
    }

    private boolean isLastItemVisible() {
        LayoutManager layoutManager = getLayoutManager();
        if (layoutManager == null) {
            return false;
        }
        int itemCount = layoutManager.getItemCount();
        if (itemCount <= 0) {
            return false;
        }
        // The app uses LinearLayoutManager; GridLayoutManager is one too.
        return layoutManager instanceof LinearLayoutManager
                && ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition() == itemCount - 1;
    }

    public interface LoadMoreListener {
        void onLoadMore();
    }
}
