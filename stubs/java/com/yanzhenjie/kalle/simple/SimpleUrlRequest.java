// Stand-in for the Kalle HTTP library's SimpleUrlRequest (com.yanzhenjie.kalle.simple.SimpleUrlRequest):
// a GET request whose parameters go into the query string.
package com.yanzhenjie.kalle.simple;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class SimpleUrlRequest {

    private SimpleUrlRequest() {
    }

    public static final class Api {
        private final String mUrl;
        private final StringBuilder mQuery = new StringBuilder();

        public Api(String url) {
            mUrl = url;
        }

        public Api param(String key, String value) {
            if (mQuery.length() > 0) {
                mQuery.append('&');
            }
            mQuery.append(encode(key)).append('=').append(encode(value == null ? "" : value));
            return this;
        }

        public void perform(Callback<String, String> callback) {
            String url = mUrl;
            if (mQuery.length() > 0) {
                url += (url.indexOf('?') >= 0 ? "&" : "?") + mQuery;
            }
            RequestRunner.execute("GET", url, null, callback);
        }

        private static String encode(String text) {
            try {
                return URLEncoder.encode(text, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
