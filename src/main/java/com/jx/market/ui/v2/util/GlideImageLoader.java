/*
 * Adapts the banner's ImageLoader to Glide by passing the path object straight to load, which lets
 * Glide decide how to resolve it.
 */
package com.jx.market.ui.v2.util;

import android.content.Context;
import android.widget.ImageView;

import com.jx.market.ui.v2.view.banner.loader.ImageLoader;

public class GlideImageLoader extends ImageLoader {

    @Override
    public void displayImage(Context context, Object path, ImageView imageView) {

        GlideHelper.CreatedGlide().load(path).into(imageView);
    }

}
