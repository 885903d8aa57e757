/*
 * Image view that lets a pull container drag it down or up at any time, as both checks return true
 * regardless of content.
 */
package com.jx.market.ui.pullableview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PullableImageView extends ImageView implements Pullable {

	public PullableImageView(Context context) {
		super(context);
	}

	public PullableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public PullableImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean canPullDown() {
		return true;
	}

	@Override
	public boolean canPullUp() {
		return true;
	}

}
