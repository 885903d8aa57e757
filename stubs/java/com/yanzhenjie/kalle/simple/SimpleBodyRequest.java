// Stand-in for the Kalle HTTP library's SimpleBodyRequest (com.yanzhenjie.kalle.simple.SimpleBodyRequest):
// a POST request with a body, as returned by Kalle.post.
package com.yanzhenjie.kalle.simple;

import com.yanzhenjie.kalle.JsonBody;

public final class SimpleBodyRequest {

    private SimpleBodyRequest() {
    }

    public static final class Api {
        private final String mUrl;
        private JsonBody mBody;
        private Object mTag;

        public Api(String url) {
            mUrl = url;
        }

        public Api body(JsonBody body) {
            mBody = body;
            return this;
        }

        /** Kept with the request; Kalle cancels requests by tag, which this app never does. */
        public Api tag(Object tag) {
            mTag = tag;
            return this;
        }

        public void perform(Callback<String, String> callback) {
            RequestRunner.execute("POST", mUrl, mBody, callback);
        }
    }
}
