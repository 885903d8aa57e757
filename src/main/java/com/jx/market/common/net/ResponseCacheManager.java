package com.jx.market.common.net;

import java.util.HashMap;

/**
 * In-memory cache of parsed API replies for the old API path, keyed by request. The home
 * screens empty it when they close.
 */
public class ResponseCacheManager {

    private static ResponseCacheManager sInstance;

    private final HashMap<String, Object> mResponses = new HashMap<String, Object>();

    private ResponseCacheManager() {
    }

    public static synchronized ResponseCacheManager getInstance() {
        if (sInstance == null) {
            sInstance = new ResponseCacheManager();
        }
        return sInstance;
    }

    public synchronized void clear() {
        mResponses.clear();
    }
}
