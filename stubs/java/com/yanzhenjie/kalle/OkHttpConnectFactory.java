// Stand-in for the Kalle HTTP library's OkHttpConnectFactory (com.yanzhenjie.kalle.OkHttpConnectFactory,
// from the "okalle" artifact). It opens connections with java.net.HttpURLConnection instead of OkHttp.
package com.yanzhenjie.kalle;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public final class OkHttpConnectFactory {

    private OkHttpConnectFactory() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Opens a connection to url with the given method and timeouts (milliseconds); nothing is sent yet.
     */
    public HttpURLConnection connect(String url, String method, int connectTimeout, int readTimeout)
            throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        connection.setUseCaches(false);
        return connection;
    }

    public static final class Builder {
        private Builder() {
        }

        public OkHttpConnectFactory build() {
            return new OkHttpConnectFactory();
        }
    }
}
