package com.jx.market.ui.v2.util;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Gallery behaviour for a horizontal RecyclerView whose cards are sized by AdapterMeasureHelper:
 * a fling settles with one card in the middle (CardLinearSnapHelper), and cards shrink the further
 * they are from the middle.
 */
public class CardScaleHelper {
    /** Height lost by a card one card-width away from the middle. */
    private static final float SCALE_DELTA = 0.1f;

    private final CardLinearSnapHelper mSnapHelper = new CardLinearSnapHelper();
    private int mCurrentItemPos;

    /** The card to show in the middle when the list is attached. */
    public void setCurrentItemPos(int currentItemPos) {
        mCurrentItemPos = currentItemPos;
    }

    public void attachToRecyclerView(final RecyclerView recyclerView) {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // also called with 0, 0 after each layout
                scaleCards(rv);
            }
        });
        mSnapHelper.attachToRecyclerView(recyclerView);
        if (mCurrentItemPos > 0) {
            recyclerView.scrollToPosition(mCurrentItemPos);
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
                    View target = lm == null ? null : lm.findViewByPosition(mCurrentItemPos);
                    if (target != null) {
                        int[] distance = mSnapHelper.calculateDistanceToFinalSnap(lm, target);
                        recyclerView.scrollBy(distance[0], distance[1]);
                    }
                }
            });
        }
    }

    private static void scaleCards(RecyclerView rv) {
        float middle = rv.getWidth() / 2f;
        for (int i = 0; i < rv.getChildCount(); i++) {
            View child = rv.getChildAt(i);
            if (child.getWidth() == 0) {
                continue;
            }
            float centre = (child.getLeft() + child.getRight()) / 2f;
            float fraction = Math.min(1f, Math.abs(centre - middle) / child.getWidth());
            child.setScaleY(1f - SCALE_DELTA * fraction);
        }
    }
}
