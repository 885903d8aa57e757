/*
 * Sends a GET through Kalle to the given URL and routes the outcome to an ObjectCallback: a
 * succeeded body goes to onSuccess, while a failed response or an exception goes to onFailed as a
 * string. The callback may be null; the request still runs, and a failed response is still logged.
 */
package com.jx.market.common.net;

import com.jx.market.common.util.ZyLog;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.Callback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

public class KalleCustomConfiguration {

    /**
     * Performs a GET request and passes the response body to the callback.
     *
     * @param urlpath 接口地址
     */
    public static void getKalle(final String urlpath, final ObjectCallback callback) {
    	ZyLog.d("zt", "getKalle:"+urlpath);
        Kalle.get(urlpath)
                .perform(new Callback<String, String>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onResponse(SimpleResponse<String, String> response) {
                        // isSucceed picks the branch, and the failed body is logged before it is
                        // handed on, so the log shows server errors even when no callback is set.
                        if (response.isSucceed()) {
                            if (callback != null) {
                                callback.onSuccess(response.succeed());
                            }
                        } else {
                            ZyLog.e("zt", "服务器错误:" + response.failed());
                            if (callback != null) {
                                callback.onFailed(response.failed());
                            }
                        }
                    }

                    @Override
                    public void onException(Exception e) {
                        if (callback != null) {
                            // The exception is reduced to e.toString(), so onFailed gets text only
                            // and cannot tell a transport error from a server failure body by
                            // type.
                            callback.onFailed(e.toString());
                        }
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onEnd() {
                    }
                });
    }

    public interface ObjectCallback {

        void onSuccess(String response);

        void onFailed(String response);

    }
}
