package com.jx.market.ui.v2.view.banner.loader;

import android.content.Context;
import android.widget.ImageView;

/**
 * Puts one banner image (path is an entry of Banner.setImages) into its ImageView.
 */
public abstract class ImageLoader {

    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
