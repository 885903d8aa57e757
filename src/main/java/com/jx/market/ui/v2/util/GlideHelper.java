package com.jx.market.ui.v2.util;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.jx.market.common.MyApplication;

/**
 * Glide bound to the application context, so loads outlive no screen and need no Activity.
 */
public class GlideHelper {

    public static RequestManager CreatedGlide() {
        return Glide.with(MyApplication.getInstance().getContext());
    }
}
