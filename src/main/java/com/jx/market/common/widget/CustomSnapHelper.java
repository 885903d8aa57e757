package com.jx.market.common.widget;

import com.jx.market.ui.v2.util.CardLinearSnapHelper;

/**
 * Snaps a horizontal screenshot list so that the item nearest the centre comes to rest there.
 * The snapping itself is CardLinearSnapHelper's (a LinearSnapHelper).
 */
public class CustomSnapHelper extends CardLinearSnapHelper {
}
