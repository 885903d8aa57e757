/*
 * Builds the HTTP side of an API call for ApiAsyncTask. It turns a HashMap of parameters into a
 * UTF-8 JSON body and wraps it in a POST with a JSON content type. API_NO_CACHE_MAP lists the
 * actions whose responses ApiAsyncTask neither reads from nor writes to its cache.
 */
package com.jx.market.common.net;

import com.jx.market.common.session.Session;
import com.jx.market.common.util.Utils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * API请求封装实现类<br>
 * setHeader
 * (); 是表示之前的header内容会被覆盖，
 * addHeader()则是都会存在，在发送之时以http协议的“，”(逗号)号隔开<br>
 */
public class ApiRequestFactory {
    /**
     * 不需要cache 的请求类型
     */
    public static ArrayList<Integer> API_NO_CACHE_MAP = new ArrayList<Integer>();

    static {
        // Listed actions get no offline cache fallback and are never stored; all other actions are
        // cached under a key that ApiAsyncTask derives.
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_REGISTER);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_CHECK_NEW_VERSION);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_CHECK_UPGRADE);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_GET_MONEY);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_BUY_PROEUCT);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_DOWNLOAD_REPORT);
        API_NO_CACHE_MAP.add(MarketAPI.ACTION_GET_PRODUCT_LIST);
    }

    /**
     * Every action becomes a POST to the given URI; action and session are accepted but not used,
     * and setHeader replaces any earlier Content-Type.
     */
    public static HttpUriRequest getRequest(String uri, int action, HttpEntity entity, Session session) throws IOException {
        // Post请求
        HttpPost request = null;
        // 设置访问网络类型,POST/GET
        request = new HttpPost(uri);
        // 设置返回数据格式
        request.setHeader("Content-Type", "application/json");

        // 设置entity
        request.setEntity(entity);

        return request;
    }

    /**
     * type is fixed at 1, so every call goes through getJsonRequest and returns a non-null
     * StringEntity whatever the action.
     */
    public static HttpEntity getRequestEntity(int action, Object oparam) throws UnsupportedEncodingException {

        HttpEntity entity = null;
        // API接口对应的请求参数类型
        int type = 1;

        switch (type) {
        case 1:
            entity = getJsonRequest(action, oparam);
            break;
        }

        return entity;
    }

    /**
     * 对输入的参数进行逻辑处理
     * 
     * @param action
     * @param oparam
     * @return
     * @throws UnsupportedEncodingException
     */
    private static StringEntity getJsonRequest(int action, Object oparam) throws UnsupportedEncodingException {
        String params = generateJsonRequestBody(oparam);

        Utils.D("generate JSON request body is : " + params);

        // Creating the UTF-8 entity is where UnsupportedEncodingException can arise; ApiAsyncTask
        // turns it into BUSSINESS_ERROR.
        StringEntity entity = new StringEntity(params, HTTP.UTF_8);

        return entity;
    }

    /**
     * 将参数生成JSON格式的请求Body
     * 
     * @param oparam
     * @return
     */
    @SuppressWarnings("unchecked")
    private static String generateJsonRequestBody(Object oparam) {

        // A null parameter, a non-HashMap parameter and a JSON failure all yield an empty body
        // rather than an exception.
        if (oparam == null) {
            return "";
        }
        if (oparam instanceof HashMap) {
            // Each map entry becomes one JSON field, for example {cid=3, page=1} gives a body with
            // "cid":3 and "page":1, in the map's iteration order.
            Iterator<String> iter = ((HashMap<String, Object>) oparam).keySet().iterator();
            JSONObject jsonParam = new JSONObject();
            try {
                while (iter.hasNext()) {
                    String key = iter.next();
                    jsonParam.put(key, ((HashMap<String, Object>) oparam).get(key));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }

            return jsonParam.toString();
        }

        return "";
    }
}
