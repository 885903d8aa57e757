package com.jx.market.common.net;

/**
 * Holds the one AndroidHttpClient of the app; close() shuts it down and the next getHttpClient()
 * makes a new one.
 */
public class HttpClientFactory {

    private static final String USER_AGENT = "jx-market";

    private static HttpClientFactory sInstance;

    private AndroidHttpClient mClient;

    private HttpClientFactory() {
    }

    public static synchronized HttpClientFactory get() {
        if (sInstance == null) {
            sInstance = new HttpClientFactory();
        }
        return sInstance;
    }

    public synchronized AndroidHttpClient getHttpClient() {
        if (mClient == null) {
            mClient = new AndroidHttpClient(USER_AGENT);
        }
        return mClient;
    }

    public synchronized void close() {
        if (mClient != null) {
            mClient.close();
            mClient = null;
        }
    }
}
