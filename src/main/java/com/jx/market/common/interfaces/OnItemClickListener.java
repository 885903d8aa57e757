package com.jx.market.common.interfaces;

import android.view.View;

/**
 * Defines common client callbacks for clicked item events of the list views.
 */
public interface OnItemClickListener {
	/**
	 * Called when user clicks on an item of the list.
	 * 
	 * @param v
	 *            The View within the list view that was clicked (this will be a
	 *            view provided by the adapter)
	 * @param position
	 *            The position of the view in the list.
	 */
	public void onItemClick(View v, int position);
}
