/*
 * Configures the app-wide Glide instance. Manifest module parsing is turned off, the memory cache
 * is capped at 20 MB, and the disk cache in the app's internal cache directory is capped at 100
 * MB.
 */
package com.jx.market.ui.v2.util;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public class CustomAppGlideModule extends AppGlideModule {

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // 20 * 1024 * 1024 is 20,971,520 bytes for memory, and 100 * 1024 * 1024 is 104,857,600
        // bytes on disk.
        builder.setMemoryCache(new LruResourceCache(20 * 1024 * 1024))
                .setDiskCache(new InternalCacheDiskCacheFactory(context, 100 * 1024 * 1024));
    }


}
