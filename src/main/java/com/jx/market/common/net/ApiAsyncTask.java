/*
 * Runs one market API call off the UI thread and hands the outcome to an ApiRequestListener.
 * doInBackground builds a JSON body through ApiRequestFactory and, for actions not in its no-cache
 * list, derives a cache key. When the network is down it answers from the ACache store or returns
 * TIMEOUT_ERROR. Otherwise it posts the request, caches a 200 body and parses it through
 * ApiResponseFactory, while failures become Integer codes. onPostExecute sends Integer codes other
 * than 200 to onError and everything else to onSuccess, and sends nothing if there is no listener
 * or the Activity context is finishing.
 */
package com.jx.market.common.net;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.jx.market.common.session.Session;
import com.jx.market.common.util.ACache;
import com.jx.market.common.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;

/**
 * API异步调用实现类[除了下载外]<br>
 */
public class ApiAsyncTask extends AsyncTask<Void, Void, Object> {

    /**
     * Codes this task can return in place of a parsed response, alongside raw HTTP status codes;
     * within this class only BUSSINESS_ERROR and TIMEOUT_ERROR are ever produced.
     */
    public static final int SC_SERVER_DB_ERROR = 520;
    public static final int SC_ENCODE_ERROR = 427;
    public static final int SC_DATA_NOT_EXIST = 225;
    public static final int SC_ILLEGAL_COMMENT = 232;
    public static final int SC_ILLEGAL_USER_AGENT = 421;
    public static final int SC_XML_ERROR = 422;
    public static final int SC_XML_PARAMS_ERROR = 423;
    public static final int OTHER_ERROR = -1000;
    public static final int BUSSINESS_ERROR = 610;
    public static final int TIMEOUT_ERROR = 600;

    /**
     * 请求类型
     */
    private int mReuqestAction;

    /**
     * 请求参数
     */
    private Object mParameter;

    /**
     * 回调接口
     */
    private ApiRequestListener mHandler;

    /**
     * session manager
     */
    private Session mSession;

    /**
     * http client
     */
    private AndroidHttpClient mClient;

    /**
     * CACHE API响应
     */
    private ACache mCache;
    /**
     * 从cache中获取缓存
     */
    private ResponseCacheManager mResponseCache;

    /**
     * Context
     */
    private Context mContext;

    /**
     * 
     * @param context
     * @param action
     *            请求的TYPE
     * @param listener
     *            : ApiRequestListener的实现类，回调接口实现类
     * @param oparam
     *            : 请求参数
     */
    ApiAsyncTask(Context context, int action, ApiRequestListener listener, Object oparam) {
        // The constructor is package-private; the HTTP client and both caches are fetched once
        // here and used later by doInBackground.
        mContext = context;
        mSession = Session.get(mContext);
        mReuqestAction = action;
        mHandler = listener;
        mParameter = oparam;
        mResponseCache = ResponseCacheManager.getInstance();
        mClient = HttpClientFactory.get().getHttpClient();
        mCache = ACache.get(mContext);
    }

    /**
     * 生成HttpClient请求实体
     */
    @Override
    protected Object doInBackground(Void... params) {

        // 0. 生成请求URL地址
        String requestUrl = MarketAPI.API_URLS[mReuqestAction];
        // The action code is used directly as an index into MarketAPI.API_URLS, so it must be a
        // valid index into that array.
        Utils.D("requestUrl:" + requestUrl);

        // 返回结果
        Object result = null;

        // 1. 生成HttpRequest请求
        HttpEntity requestEntity = null;
        HttpUriRequest request = null;
        HttpResponse response = null;

        try {
            // An encoding failure ends the task with BUSSINESS_ERROR before any cache lookup or
            // network call, so the finally cleanup below is not needed.
            requestEntity = ApiRequestFactory.getRequestEntity(mReuqestAction, mParameter);
        } catch (UnsupportedEncodingException e) {
            // not happened case
            Utils.D("OPPS...This device not support UTF8 encoding.[should not happend]");
            return BUSSINESS_ERROR;
        }

        // 如果需要cache的数据
        String cacheKey = "";
        // For a cacheable action, the key is the URL plus the parameters that select the data; for
        // example, a product detail request with appid 42 gives the URL followed by ",appid=42".
        if (!ApiRequestFactory.API_NO_CACHE_MAP.contains(mReuqestAction)) {
            // get data from local cache
            if (requestEntity == null) {
                cacheKey = requestUrl;
            } else if (requestEntity instanceof StringEntity) {
                try {
                    @SuppressWarnings("unchecked")
                    HashMap<String, Object> paramMap = (HashMap<String, Object>) mParameter;
                    switch (mReuqestAction) {
                    case MarketAPI.ACTION_GET_CATEGORY:
                        cacheKey = requestUrl + ",main=" + paramMap.get("main");
                        break;
                    case MarketAPI.ACTION_GET_PRODUCT_LIST:
                        cacheKey = requestUrl + ",cid=" + paramMap.get("cid") + ",page=" + paramMap.get("page") + ",sort=" + paramMap.get("sort");
                        break;
                    case MarketAPI.ACTION_GET_PRODUCT_DETAIL:
                        cacheKey = requestUrl + ",appid=" + paramMap.get("appid");
                        break;
                    }

                    Utils.V("get the cache last key=" + cacheKey);
                } catch (ParseException e) {
                    Utils.W("have ParseException when get cache key", e);
                }
            }

            // 判断网络是否OK
            if (!Utils.isNetWorkOk(mContext)) {
                // 从缓存中获取字符串
                Utils.V("get the cache key=" + cacheKey);
                // When offline, a cached body for this key is parsed exactly as a fresh response
                // would be, and no request is attempted; a missing entry yields TIMEOUT_ERROR.
                String strResult = mCache.getAsString(cacheKey);

                if (strResult == null) {
                    return TIMEOUT_ERROR;
                } else {
                    Utils.V("retrieve response from the cache=" + strResult);
                    result = ApiResponseFactory.getOkHttpResponse(mContext, mReuqestAction, strResult);
                    return result;
                }
            }
        }

        try {

            // The request is only executed when both client and request exist; otherwise the call
            // is reported as TIMEOUT_ERROR.
            request = ApiRequestFactory.getRequest(requestUrl, mReuqestAction, requestEntity, mSession);

            if (mClient != null && request != null) {
                response = mClient.execute(request);

                int statusCode = response.getStatusLine().getStatusCode();
                Utils.D("requestUrl " + requestUrl + " statusCode: " + statusCode);

                // A non-200 status becomes the result itself, so the listener later receives the
                // raw HTTP code as the error code.
                if (HttpStatus.SC_OK != statusCode) {
                    result = statusCode;
                } else {
                    // The raw body is cached before parsing, under the key built above, so a later
                    // offline call parses the same text; a null parse result is turned into
                    // BUSSINESS_ERROR.
                    String strResult = ApiResponseFactory.getStringResponse(response);
                    // 存储cache文件
                    if (strResult != null && !ApiRequestFactory.API_NO_CACHE_MAP.contains(mReuqestAction)) {
                        mCache.put(cacheKey, strResult);
                        Utils.V("cacheKey=" + cacheKey + "    put response to the cache strResult=" + strResult);
                    }

                    result = ApiResponseFactory.getOkHttpResponse(mContext, mReuqestAction, strResult);
                    if (result == null) {
                        result = BUSSINESS_ERROR;
                    }
                }
            } else {
                result = TIMEOUT_ERROR;
            }
        } catch (IOException e) {
            // Any IO failure during execution, timeouts included, is reported as TIMEOUT_ERROR.
            Utils.D("Market API encounter the IO exception[mostly is timeout exception]", e);
            result = TIMEOUT_ERROR;
        } finally {

            // Cleanup runs on every path through the try, aborting the request and consuming the
            // response entity so the connection's resources are freed.
            if (request != null) {
                request.abort();
            }
            if (response != null) {
                try {
                    HttpEntity resEntity = response.getEntity();
                    if (resEntity != null) {
                        resEntity.consumeContent();
                    }
                } catch (IOException ioe) {
                    Utils.D("release low-level resource error");
                }
            }
        }
        return result;
    }

    /**
     * 完成解析API接口请求的JSON/XML数据
     */
    @Override
    protected void onPostExecute(Object result) {
        // This runs on the UI thread after doInBackground; without a listener the result is
        // dropped.
        if (mHandler == null) {
            return;
        }

        // 如果类型为Activity，并且被finish(), 则不进行回调
        if (mContext instanceof Activity) {
            // Listeners are not called for an Activity that is already finishing.
            if (((Activity) mContext).isFinishing()) {
                return;
            }
        }

        if (result == null) {
            mHandler.onError(mReuqestAction, BUSSINESS_ERROR);
        } else {
            if (result instanceof Integer) {
                // Integer results are status or error codes, and handleCommonError accepts only
                // 200, so for example 404 or TIMEOUT_ERROR (600) goes to onError, while any parsed
                // non-Integer object goes to onSuccess.
                int code = (Integer) result;
                // 处理一些通用的业务逻辑异常
                // 如果为true则表明进行了逻辑处理封装了Result结果
                if (!handleCommonError(code)) {
                    mHandler.onError(mReuqestAction, code);
                    return;
                }
            }
            // 接口调用成功
            mHandler.onSuccess(mReuqestAction, result);
        }
    }

    /**
     * 捕获一些通用的错误
     * 
     * @param code
     */
    private boolean handleCommonError(int code) {
        // TODO: 捕获通用错误
        return code == HttpStatus.SC_OK ? true : false;
    }

    /**
     * onSuccess receives the action and the parsed response object; onError receives the action
     * and either an HTTP status or one of the codes above.
     */
    public static interface ApiRequestListener {
        public void onSuccess(int requestCode, Object result);

        public void onError(int requestCode, int errorCode);
    }
}
