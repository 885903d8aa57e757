/*
 * Builds JSON POST requests for the market API. A parameter map is turned into a JSON object
 * string and posted to MarketAPI.API_URLS at the given action index. The reply is parsed by
 * ApiResponseFactory before it reaches the listener. Each outcome reports the same action number,
 * so one listener can serve several requests. Failures reach onError as the HTTP code, one of two
 * ApiAsyncTask constants chosen by connectivity, or -10001 on cancel. fromJsonDefault is a
 * separate Gson helper.
 */
package com.jx.market.common.net;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.v2.util.NetworkType;
import com.yanzhenjie.kalle.JsonBody;
import com.yanzhenjie.kalle.Kalle;
import com.yanzhenjie.kalle.simple.SimpleCallback;
import com.yanzhenjie.kalle.simple.SimpleResponse;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class KalleFactory {

	/**
	 * The TypeToken keeps the full generic type, such as List<String>, that erasure would drop
	 * from a plain Class argument; a new Gson is built on each call.
	 */
	public static <T> T fromJsonDefault(String json, TypeToken<T> token) {
		return new Gson().fromJson(json, token.getType());
	}

	/**
	 * Generate json request body
	 * 
	 * @param paramsObj
	 *            params object
	 */
	private static String generateJsonRequestBody(Object paramsObj) {

		// A null argument, any object that is not a HashMap, or a JSONException all give an empty
		// string, and the request is still sent with that empty body.
		if (paramsObj == null) {
			return "";
		}

		if (paramsObj instanceof HashMap) {
			HashMap<String, Object> map = (HashMap<String, Object>) paramsObj;
			JSONObject json = new JSONObject();
			Iterator<String> keys = map.keySet().iterator();
			try {
				while (keys.hasNext()) {
					String key = keys.next();
					// Values are stored as they are: a JSONArray value, such as checkUpgrade's
					// upgrade_list, nests as an array, and a null value leaves the key out.
					json.put(key, map.get(key));
				}
			} catch (JSONException e) {
				e.printStackTrace();
				return "";
			}
			return json.toString();
		} else {
			return "";
		}
	}

	public static void KallePost(final Context context, final int action,
			final ApiAsyncTask.ApiRequestListener handler, Object paramsObj) {

		// action is used directly as an array index, so a value outside 0 to 19 throws
		// ArrayIndexOutOfBoundsException in the log line below, before any request is made.
		String body = generateJsonRequestBody(paramsObj);

		ZyLog.i("搜索应用", "body=" + body);
		ZyLog.i("搜索应用", "action=" + action);
		ZyLog.i("搜索应用", "MarketAPI.API_URLS[action]="
				+ MarketAPI.API_URLS[action]);
       
		Kalle.post(MarketAPI.API_URLS[action])
				.body(new JsonBody(body)).tag(context)
				.perform(new SimpleCallback<String>() {

					@Override
					public void onResponse(
							SimpleResponse<String, String> response) {
						if (response.isSucceed()) {
							if (handler != null) {
								ZyLog.d("jx", "response body:"
										+ response.succeed());
								Object result = ApiResponseFactory
										.getOkHttpResponse(context, action,
												response.succeed());
								ZyLog.d("jx", "response result:" + result);
								handler.onSuccess(action, result);
							}
						} else {
							if (handler != null) {
								ZyLog.d("jx", "response failed:"
										+ response.failed());
								// response.code() is the HTTP status, for example 500, passed as
								// the error code with the same action.
								handler.onError(action, response.code());
							}
						}
					}

					@Override
					public void onException(Exception e) {
						super.onException(e);
						ZyLog.d("jx", "response onException:" + e.getMessage());
                        if(handler != null){
                            // 600: no network connection, -1000: other errors
                            if(!NetworkType.isConnectTONetWork(context)){
                                handler.onError(action, ApiAsyncTask.TIMEOUT_ERROR);
                            }else{
                                handler.onError(action, ApiAsyncTask.OTHER_ERROR);
                            }
                        }
						
					}

					@Override
					public void onCancel() {
						super.onCancel();
						if (handler != null) {
							// A cancelled request also ends in onError, so a non-null handler
							// hears back once on every path.
							handler.onError(action, -10001);
						}
					}
				});
	}
}
