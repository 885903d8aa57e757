package com.jx.market.ui.v2.util;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Sizes the cards of a horizontal gallery (see CardScaleHelper): each card is narrower than the
 * list by the space where its neighbours peek in, and the first and last card get a side margin
 * so that they too can stand in the middle.
 */
public class AdapterMeasureHelper {
    /** Inner gap on each side of a card, in dp. */
    private static final int PAGE_PADDING_DP = 4;
    /** How much of each neighbour stays visible, in dp. */
    private static final int PEEK_DP = 16;

    public void onCreateViewHolder(ViewGroup parent, View itemView) {
        int parentWidth = parent.getWidth() > 0 ? parent.getWidth()
                : parent.getResources().getDisplayMetrics().widthPixels;
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        lp.width = parentWidth - 2 * dp(itemView, PAGE_PADDING_DP + PEEK_DP);
        itemView.setLayoutParams(lp);
    }

    public void onBindViewHolder(View itemView, int position, int itemCount) {
        int padding = dp(itemView, PAGE_PADDING_DP);
        itemView.setPadding(padding, 0, padding, 0);
        int edge = dp(itemView, PAGE_PADDING_DP + PEEK_DP);
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
        lp.leftMargin = position == 0 ? edge : 0;
        lp.rightMargin = position == itemCount - 1 ? edge : 0;
        itemView.setLayoutParams(lp);
    }

    private static int dp(View view, int dp) {
        return (int) (dp * view.getResources().getDisplayMetrics().density + 0.5f);
    }
}
