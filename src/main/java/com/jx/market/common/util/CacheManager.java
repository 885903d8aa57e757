package com.jx.market.common.util;

import com.bumptech.glide.Glide;
import com.jx.market.common.MyApplication;

/**
 * The app's in-memory image cache, which is Glide's. The home screens drop it when they close.
 */
public class CacheManager {

    private static CacheManager sInstance;

    private CacheManager() {
    }

    public static synchronized CacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new CacheManager();
        }
        return sInstance;
    }

    /**
     * Empties the in-memory image cache; the disk cache is kept. Must run on the main thread.
     */
    public void clearFromMemory() {
        Glide.get(MyApplication.getInstance()).clearMemory();
    }
}
