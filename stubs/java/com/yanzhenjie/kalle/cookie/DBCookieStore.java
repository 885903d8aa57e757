// Stand-in for the Kalle HTTP library's DBCookieStore (com.yanzhenjie.kalle.cookie.DBCookieStore).
// The library kept cookies in a database; this one keeps them in memory for the life of the process.
package com.yanzhenjie.kalle.cookie;

import android.content.Context;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class DBCookieStore {

    private final CookieManager mCookieManager = new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER);

    private DBCookieStore() {
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * The request headers ("Cookie") that carry the stored cookies for uri.
     */
    public Map<String, List<String>> load(URI uri) throws IOException {
        return mCookieManager.get(uri, Collections.<String, List<String>>emptyMap());
    }

    /**
     * Stores the cookies that the response headers of uri set.
     */
    public void save(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
        mCookieManager.put(uri, responseHeaders);
    }

    public static final class Builder {
        private Builder() {
        }

        public DBCookieStore build() {
            return new DBCookieStore();
        }
    }
}
