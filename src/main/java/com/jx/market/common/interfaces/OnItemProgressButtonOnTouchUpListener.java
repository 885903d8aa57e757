package com.jx.market.common.interfaces;

import android.view.View;

/**
 * Defines common client callbacks for onTouchUp item events of the list views.
 */
public interface OnItemProgressButtonOnTouchUpListener {
	/**
	 * Called when user onTouchUp-on an item of the list.
	 * 
	 * @param v
	 *            The View within the list view that was clicked (this will be a
	 *            view provided by the adapter)
	 * @param position
	 *            The position of the view in the list.
	 */
	public void onItemProgressButtonOnTouchUp(View v, int position);
}
