package com.jx.market.ui.v2.view.banner.listener;

/**
 * Click on a banner image; position indexes the list given to Banner.setImages.
 */
public interface OnBannerListener {
    void OnBannerClick(int position);
}
