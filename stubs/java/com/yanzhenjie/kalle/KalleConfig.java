// Stand-in for the Kalle HTTP library's KalleConfig (com.yanzhenjie.kalle.KalleConfig).
package com.yanzhenjie.kalle;

import com.yanzhenjie.kalle.connect.BroadcastNetwork;
import com.yanzhenjie.kalle.cookie.DBCookieStore;

import java.util.concurrent.TimeUnit;

public final class KalleConfig {

    private final OkHttpConnectFactory mConnectFactory;
    private final DBCookieStore mCookieStore;
    private final int mConnectTimeout;
    private final int mReadTimeout;
    private final BroadcastNetwork mNetwork;

    private KalleConfig(Builder builder) {
        mConnectFactory = builder.mConnectFactory != null
                ? builder.mConnectFactory : OkHttpConnectFactory.newBuilder().build();
        mCookieStore = builder.mCookieStore;
        mConnectTimeout = builder.mConnectTimeout;
        mReadTimeout = builder.mReadTimeout;
        mNetwork = builder.mNetwork;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public OkHttpConnectFactory getConnectFactory() {
        return mConnectFactory;
    }

    /** Null when no cookie store was configured. */
    public DBCookieStore getCookieStore() {
        return mCookieStore;
    }

    /** In milliseconds. */
    public int getConnectTimeout() {
        return mConnectTimeout;
    }

    /** In milliseconds. */
    public int getReadTimeout() {
        return mReadTimeout;
    }

    /** Null when no network check was configured. */
    public BroadcastNetwork getNetwork() {
        return mNetwork;
    }

    public static final class Builder {
        private OkHttpConnectFactory mConnectFactory;
        private DBCookieStore mCookieStore;
        // Kalle's defaults: 10 s for each.
        private int mConnectTimeout = 10000;
        private int mReadTimeout = 10000;
        private BroadcastNetwork mNetwork;

        private Builder() {
        }

        public Builder connectFactory(OkHttpConnectFactory factory) {
            mConnectFactory = factory;
            return this;
        }

        public Builder cookieStore(DBCookieStore cookieStore) {
            mCookieStore = cookieStore;
            return this;
        }

        public Builder connectionTimeout(int timeout, TimeUnit timeUnit) {
            mConnectTimeout = (int) Math.min(timeUnit.toMillis(timeout), Integer.MAX_VALUE);
            return this;
        }

        public Builder readTimeout(int timeout, TimeUnit timeUnit) {
            mReadTimeout = (int) Math.min(timeUnit.toMillis(timeout), Integer.MAX_VALUE);
            return this;
        }

        public Builder network(BroadcastNetwork network) {
            mNetwork = network;
            return this;
        }

        public KalleConfig build() {
            return new KalleConfig(this);
        }
    }
}
