package com.jx.market.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A small string cache on disk: one file per key under <cacheDir>/ACache. It keeps the last
 * successful API reply per request so that it can be shown again while offline.
 */
public class ACache {

    private static final String CHARSET = "UTF-8";

    private static ACache sInstance;

    private final File mCacheDir;

    private ACache(File cacheDir) {
        mCacheDir = cacheDir;
    }

    public static synchronized ACache get(Context context) {
        if (sInstance == null) {
            sInstance = new ACache(new File(context.getApplicationContext().getCacheDir(), "ACache"));
        }
        return sInstance;
    }

    /**
     * Returns the value stored for the key, or null when there is none.
     */
    public String getAsString(String key) {
        return FileUtil.readString(fileFor(key).getPath(), CHARSET);
    }

    public void put(String key, String value) {
        if (!mCacheDir.isDirectory() && !mCacheDir.mkdirs()) {
            return;
        }
        OutputStream out = null;
        try {
            out = new FileOutputStream(fileFor(key));
            out.write(value.getBytes(CHARSET));
        } catch (IOException e) {
            Utils.W("ACache put failed: " + key, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private File fileFor(String key) {
        return new File(mCacheDir, String.valueOf(key.hashCode()));
    }
}
