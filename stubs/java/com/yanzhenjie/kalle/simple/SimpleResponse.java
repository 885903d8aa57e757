// Stand-in for the Kalle HTTP library's SimpleResponse (com.yanzhenjie.kalle.simple.SimpleResponse):
// the HTTP status code and either the succeeded or the failed body.
package com.yanzhenjie.kalle.simple;

public final class SimpleResponse<S, F> {

    private final int mCode;
    private final S mSucceed;
    private final F mFailed;

    SimpleResponse(int code, S succeed, F failed) {
        mCode = code;
        mSucceed = succeed;
        mFailed = failed;
    }

    public int code() {
        return mCode;
    }

    public boolean isSucceed() {
        return mFailed == null;
    }

    public S succeed() {
        return mSucceed;
    }

    public F failed() {
        return mFailed;
    }
}
