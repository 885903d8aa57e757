/*
 * Wraps one Apache DefaultHttpClient that is set up once in the constructor with the timeouts,
 * buffer size, user agent and the plain and TLS schemes on ports 80 and 443. Because its
 * connection manager is thread-safe, several threads may call execute at once and share pooled
 * connections. useProxyConnection changes the client's shared parameters, so it applies to every
 * later request from any thread. The constructor and close are package-private.
 */
package com.jx.market.common.net;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * The HTTP client of the old API path (ApiAsyncTask): an Apache DefaultHttpClient on a
 * thread-safe connection pool, so one instance serves all requests.
 */
public class AndroidHttpClient {

    /**
     * Used for both the connect timeout and the socket read timeout.
     */
    private static final int TIMEOUT_MS = 20 * 1000;
    private static final int SOCKET_BUFFER_SIZE = 8192;

    private final DefaultHttpClient mClient;

    AndroidHttpClient(String userAgent) {
        HttpParams params = new BasicHttpParams();
        // Without the stale check, a pooled connection that the server has already closed is found
        // out only when a request on it fails.
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT_MS);
        HttpConnectionParams.setSocketBufferSize(params, SOCKET_BUFFER_SIZE);
        HttpProtocolParams.setUserAgent(params, userAgent);

        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ClientConnectionManager manager = new ThreadSafeClientConnManager(params, registry);
        mClient = new DefaultHttpClient(manager, params);
    }

    public HttpResponse execute(HttpUriRequest request) throws IOException {
        return mClient.execute(request);
    }

    /**
     * Sends the following requests through the given proxy.
     */
    public void useProxyConnection(HttpHost proxy) {
        // Setting the parameter to null sends later requests directly again.
        mClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
    }

    /**
     * Closes all pooled connections; the client cannot be used afterwards.
     */
    void close() {
        mClient.getConnectionManager().shutdown();
    }
}
