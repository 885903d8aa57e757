/*
 * Converts HTTP response bodies from the market server into Java values, choosing a parser by the
 * integer action code the caller passes. getResponse reads the first line of an Apache
 * HttpResponse stream and handles six actions. getOkHttpResponse takes a body that has already
 * been read and handles a wider set of actions. getStringResponse only returns that first line.
 * Each private parser builds a JSONObject, usually requires "status" to equal "0", and copies
 * fields into a String, an UpdateInfo or a HashMap keyed by the JSON names. parseCheckNewVersion
 * may delete a cached file on external storage, and parseUpgrade writes rows through DBUtils; the
 * class itself keeps no state between calls.
 */
package com.jx.market.common.net;

import android.content.Context;
import android.os.Environment;

import com.jx.market.common.entity.UpdateInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no fields and only static methods, so calls need no ordering. Callers must cast the returned
 * Object according to the action code they sent.
 */
public class ApiResponseFactory {

	/**
	 * Only the first line of the body is read, so a JSON body split across several lines reaches
	 * the parser incomplete. Returns null when there is no stream, when the action matches none of
	 * the six cases, when readLine fails, or when the chosen parser returns null.
	 */
	public static Object getResponse(final Context context, final int whichResponseMethod, final HttpResponse httpResponse) {
		Object result = null;
		// A null stream leaves nothing to parse, so the method returns before any reader is
		// created and before the close in the finally block.
		InputStream is = Utils.getInputStreamResponse(httpResponse);
		if (is == null) {
			return result;
		}
		// The label is used only in log text. It stays empty for an unmatched action, so the final
		// log line then starts with just "'s Response".
		String requestMethodKey = "";
		try {
			BufferedReader reader = null;
			switch (whichResponseMethod) {
			case MarketAPI.ACTION_REGISTER:
				requestMethodKey = "ACTION_REGISTER";
				reader = new BufferedReader(new InputStreamReader(is));
				// A successful register reply yields the user id string; a non-zero status yields
				// null, and a null first line (empty body) yields "".
				result = parseRegisterResult(reader.readLine());
				break;
			case MarketAPI.ACTION_CHECK_NEW_VERSION:
				requestMethodKey = "ACTION_CHECK_NEW_VERSION";
				reader = new BufferedReader(new InputStreamReader(is));
				result = parseCheckNewVersion(reader.readLine());
				break;
			case MarketAPI.ACTION_CHECK_UPGRADE:
				requestMethodKey = "ACTION_CHECK_UPGRADE";
				reader = new BufferedReader(new InputStreamReader(is));
				// The result is the inserted-row count as text, which parseUpgrade obtains after
				// storing the parsed list in the database.
				result = parseUpgrade(context, reader.readLine());
				break;
			case MarketAPI.ACTION_GET_CATEGORY:
			    requestMethodKey ="ACTION_GET_CATEGORY";
			    reader =new  BufferedReader(new InputStreamReader(is));
			    result = parseCategory(context, reader.readLine());
			    break;
			case MarketAPI.ACTION_GET_PRODUCT_LIST:
				requestMethodKey = "ACTION_GET_PRODUCT_LIST";
				reader = new BufferedReader(new InputStreamReader(is));
				result = parseProductList(context, reader.readLine(), false);
				break;
			case MarketAPI.ACTION_GET_PRODUCT_DETAIL:
				requestMethodKey = "ACTION_GET_PRODUCT_LIST";
				reader = new BufferedReader(new InputStreamReader(is));
				result = parseProductDetail(context, reader.readLine());
				break;
			}

		} catch (IOException e) {
			// readLine throws before the parser runs, so result is still null here and the null
			// branch of the log below is taken.
			Utils.D(requestMethodKey + " has IOException", e);
		} finally {
			// Closing here also covers the unmatched-action path, where no reader wraps the
			// stream. A failure while closing is ignored so that the parsed result is still
			// returned.
			try {
				is.close();
			} catch (IOException ignored) {
			}
		}
		// result.toString() is logged in full, so a large product list produces a long log line.
		if (result != null) {
			Utils.D(requestMethodKey + "'s Response is : " + result.toString());
		} else {
			Utils.D(requestMethodKey + "'s Response is null");
		}
		return result;
	}

	/**
	 * Returns the raw first line without parsing it. The result is null for a missing stream, for
	 * an empty body (readLine returns null at end of stream) or after an IOException.
	 */
	public static String getStringResponse(final HttpResponse httpResponse) {
		InputStream is = Utils.getInputStreamResponse(httpResponse);
		if (is == null) {
			return null;
		}
		String result = null;
		try {
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader (is));
            result = bufferedReader.readLine();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException ignored) {
            }
        }
		return result;
	}

    /**
     * Works like getResponse but takes a body already read as a String, so nothing is opened or
     * closed here. Some parsers are shared: login replies go through the register parser, and both
     * buy actions use parseBuyApp. An unknown action falls to the default case and returns null
     * with an empty log label.
     */
    public static Object getOkHttpResponse(Context context, int whichResponseMethod, String response) {
        String requestMethodKey = "";
        Object result = null;
        switch (whichResponseMethod) {
            case MarketAPI.ACTION_REGISTER:
                requestMethodKey = "ACTION_REGISTER";
                result = parseRegisterResult(response);
                break;
            case MarketAPI.ACTION_CHECK_NEW_VERSION:
                requestMethodKey = "ACTION_CHECK_NEW_VERSION";
                result = parseCheckNewVersion(response);
                break;
            case MarketAPI.ACTION_CHECK_UPGRADE:
                requestMethodKey = "ACTION_CHECK_UPGRADE";
                result = parseUpgrade(context, response);
                break;
            case MarketAPI.ACTION_GET_CATEGORY:
                requestMethodKey = "ACTION_GET_CATEGORY";
                result = parseCategory(context, response);
                break;
            case MarketAPI.ACTION_GET_PRODUCT_LIST:
                requestMethodKey = "ACTION_GET_PRODUCT_LIST";
                // skipStar is passed as false, so every list item must carry an integer is_star
                // field or the whole list fails to parse.
                result = parseProductList(context, response, false);
                break;
            case MarketAPI.ACTION_GET_PRODUCT_DETAIL:
                requestMethodKey = "ACTION_GET_PRODUCT_DETAIL";
                result = parseProductDetail(context, response);
                break;
            case MarketAPI.ACTION_GET_MONEY:
                requestMethodKey = "ACTION_GET_MONEY";
                result = parseGetMoney(context, response);
                break;
            case MarketAPI.ACTION_BUY_PROEUCT:
                requestMethodKey = "ACTION_BUY_PROEUCT";
                result = parseBuyApp(context, response);
                break;
            case MarketAPI.ACTION_DOWNLOAD_REPORT:
                requestMethodKey = "ACTION_DOWNLOAD_REPORT";
                result = parseReport(context, response);
                break;
            case MarketAPI.ACTION_V2_GET_CATEGORYMENU:
                requestMethodKey = "ACTION_V2_GET_CATEGORYMENU";
                result = parseV2CategoryMenu(context, response);
                break;
            case MarketAPI.ACTION_V2_GET_CUSTOMAPPS:
                requestMethodKey = "ACTION_V2_GET_CUSTOMAPPS";
                // The v2 list parser, unlike the v1 one, does not reset its result to null on a
                // JSON error, so a bad item can leave a map holding only next_page.
                result = parseV2ProductList(context, response, false);
                break;
            case MarketAPI.ACTION_V2_GET_ADVLIST:
                requestMethodKey = "ACTION_V2_GET_ADVLIST";
                result = parseV2AdvList(context, response);
                break;
            case MarketAPI.ACTION_V2_GET_USER:
                requestMethodKey = "ACTION_V2_GET_USER";
                result = parseGetUser(context, response);
                break;
            case MarketAPI.ACTION_V2_CHECK_BIND:
                requestMethodKey = "ACTION_V2_CHECK_BIND";
                result = parseV2CheckBind(context, response);
                break;

            case MarketAPI.ACTION_V2_GET_SEARCHAPPS:
                requestMethodKey ="ACTION_V2_GET_SEARCHAPPS";
                result = parseV2SearchList(context,response,false);
                break;
            case MarketAPI.ACTION_LOG_IN:
                requestMethodKey ="ACTION_LOG_IN";
                // Login replies have the same status/userid shape as register replies. A
                // successful login therefore returns the user id string.
                result = parseRegisterResult(response);
                break;
            case MarketAPI.ACTION_API_V2_GETMONEY:
                requestMethodKey ="ACTION_API_V2_GETMONEY";
                // Unlike most actions, this parser and parseApiV2CheckBuy take no Context and do
                // not check status, so a failed call still returns a map.
                result = parseApiV2GetMoney(response);
                break;
            case MarketAPI.ACTION_API_V2_BUYAPP:
                requestMethodKey ="ACTION_API_V2_BUYAPP";
                result = parseBuyApp(context, response);
                break;
            case MarketAPI.ACTION_API_V2_CHECKBUY:
                requestMethodKey ="ACTION_API_V2_CHECKBUY";
                result = parseApiV2CheckBuy(response);
                break;
            default:
                break;
        }
        // The log happens whatever the outcome, so a null in the log can mean an unknown action, a
        // missing body, a non-zero status or a JSON error.
        if (result != null) {
            Utils.D(requestMethodKey + "'s Response is : " + result.toString());
        } else {
            Utils.D(requestMethodKey + "'s Response is null");
        }
        return result;
    }

	// 返回userid，状态非0时返回null
	private static String parseRegisterResult(String response) {
		// A null body gives "" rather than null, so it stays distinct from the null returned when
		// the server reports a non-zero status.
		if (response == null) {
			return "";
		}
		String userId = "";
		try {
			JSONObject jsonBody = new JSONObject(response);
			if (!jsonBody.getString("status").equals("0")) {// 注册失败
				return null;
			}
			// If "status" or "userid" is missing, getString throws; the exception is printed and
			// the initial "" is returned.
			userId = jsonBody.getString("userid");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return userId;
	}

	/**
	 * 解析升级信息
	 * 
	 * @param response
	 * @return UpdateInfo
	 */
	private static Object parseCheckNewVersion(String response) {
		// Returns an UpdateInfo only when status is "0" and update_level is non-zero. It returns
		// null for a null body, a non-zero status or update_level 0.
		if (response == null) {
			return null;
		}
		UpdateInfo updateInfo = null;
		try {
			JSONObject jsonBody = new JSONObject(response);
			if (!jsonBody.getString("status").equals("0")) {
				return null;
			}
			// getInt requires the field to be numeric or numeric text; a missing update_level
			// throws before updateInfo is created, so null is returned.
			int updateLevel = jsonBody.getInt("update_level");
			if (updateLevel == 0) {// update_level非0，表示需要升级。0：表示不需要升级
				// When no update is needed, any earlier download named aMarket.apk under the
				// external storage's jx/.cache folder is deleted. mkdirs runs first, and deleting
				// a file that does not exist just returns false without throwing.
				File sdcard = Environment.getExternalStorageDirectory();
				File dir = new File(sdcard, "jx/.cache");
				dir.mkdirs();
				File file = new File(dir, "aMarket.apk");
				file.delete();
				return null;
			}
			// Setters run in order. If a later key is missing, for example apk_url, the exception
			// is logged but the partly filled UpdateInfo is still returned, with apkUrl unset.
			updateInfo = new UpdateInfo();
			updateInfo.setUpdageLevel(updateLevel);
			updateInfo.setVersionCode(jsonBody.getInt("version_code"));
			updateInfo.setVersionName(jsonBody.getString("version_name"));
			updateInfo.setDescription(jsonBody.getString("desc"));
			updateInfo.setApkUrl(jsonBody.getString("apk_url"));
		} catch (JSONException e) {
			Utils.D("have json exception", e);
		}
		return updateInfo;
	}
	
	/**
	 * Parses the list of app upgrades, stores them via DBUtils and returns the inserted-row count
	 * as a decimal string, e.g. 3 rows give "3". It returns "" for a null body or a JSON error,
	 * and null for a non-zero status or an empty list.
	 */
	private static String parseUpgrade(Context context,String response){
	    if (response == null) {
	        return "";
	    }
	    ZyLog.i("检测升级", "body:"+response);
	    String result ="";
	    try {
            JSONObject jsonBody = new JSONObject(response);
            if (!jsonBody.getString("status").equals("0")) {
                return null;
            }
            // getJSONArray throws if "list" is absent, which ends in the catch and returns ""
            // rather than null.
            JSONArray array = jsonBody.getJSONArray("list");
            int listLength = array.length();
            if (listLength <= 0) {
                return null;
            }
            ArrayList<UpgradeInfo> list = new ArrayList<UpgradeInfo>();
            // Each entry needs all eight keys; size and version_code must be integers. One bad
            // entry aborts the whole parse before anything is written.
            for (int i = 0; i < listLength; i++) {
                JSONObject object = array.getJSONObject(i);
                UpgradeInfo info =new UpgradeInfo();
                info.pid= object.getString("appid");
                info.pkgName = object.getString("packagename");
                info.versionName = object.getString("version_name");
                info.versionCode = object.getInt("version_code");
                info.download_url = object.getString("download_url");
                info.icon_url = object.getString("icon_url");
                info.size = object.getInt("size");
                info.name = object.getString("name");
                // Every parsed row starts with update set to 0, whatever the server sent; the
                // server has no field for it.
                info.update = 0;
                list.add(info);
            }
            // The database write happens only after the loop has parsed every entry, so a
            // malformed reply never stores a partial list.
            int inserted = DBUtils.addUpdateProduct(context, list);
            return String.valueOf(inserted);
        } catch (JSONException e) {
            Utils.D("have json exception", e);
        }
	    return result;
	}
	
	private static HashMap<String, Object> parseCategory(
	        Context context ,String response){
	    // Returns a map with total_size and cate_list, or null for a null body, a non-zero status,
	    // an empty list or any JSON error.
	    if (response == null) {
            return null;
        }
	    Utils.D("parseProductList result:" + response);
        HashMap<String, Object> result = null;
        ArrayList<HashMap<String, String>> ids = null;
        try {
            JSONObject jsonBody = new JSONObject(response);
            if (!jsonBody.getString("status").equals("0")) {
                return null;
            }
            JSONArray array = jsonBody.getJSONArray("list");
            int arrayLength = array.length();
            if (arrayLength <= 0) {
                return null;
            }
            result = new HashMap<String, Object>();
            // total_size is the count of entries in this reply, not a figure sent by the server;
            // three categories give total_size 3.
            result.put("total_size", arrayLength);
            ids = new ArrayList<HashMap<String, String>>();
            for (int i = 0; i < arrayLength; i++) {
                JSONObject object = array.getJSONObject(i);
                HashMap<String, String> item = new HashMap<String, String>();
                // All three values are read with getString, so numeric ids are stored as text.
                item.put("id", object.getString("id"));
                item.put("column", object.getString("column"));
                item.put("name", object.getString("name"));
               
                ids.add(item);
            }
            result.put("cate_list", ids);
        } catch (JSONException e) {
            Utils.D("have json exception when parse Recommend result", e);
            // Resetting to null stops a half-built map from reaching the caller. Without it a bad
            // entry would return a map with total_size but no cate_list.
            result = null;
        }
        return result;
	}
	
	/**
	 * 解析推荐结果
	 * 
	 * @param context
	 * @param response
	 * @param skipStar
	 */
	private static HashMap<String, Object> parseProductList(
			Context context, String response, boolean skipStar) {
		// Builds a page of list items plus next_page. It returns null for a null body, a non-zero
		// status, an empty list or any malformed item.
		if (response == null) {
			return null;
		}
		Utils.D("parseProductList result:" + response);
		HashMap<String, Object> result = null;
		ArrayList<HashMap<String, Object>> ids = null;
		try {
			JSONObject jsonBody = new JSONObject(response);
			if (!jsonBody.getString("status").equals("0")) {
				return null;
			}
			// A missing "list" key throws and, through the catch below, yields null.
			JSONArray array = jsonBody.getJSONArray("list");
			int arrayLength = array.length();
			if (arrayLength <= 0) {
				return null;
			}
			result = new HashMap<String, Object>();
			// next_page is read before the items; if a later item fails to parse, null is returned.
			result.put("next_page", jsonBody.getInt("next_page"));
			ids = new ArrayList<HashMap<String, Object>>();
			for (int i = 0; i < arrayLength; i++) {
				JSONObject object = array.getJSONObject(i);
				HashMap<String, Object> item = new HashMap<String, Object>();
				item.put("appid", object.getString("appid"));
				item.put("packagename", object.getString("packagename"));
				item.put("icon_url", object.getString("icon_url"));
				item.put("name", object.getString("name"));
				// With skipStar the is_star field is never read, so items without it still parse.
				// Otherwise only the integer 1 maps to true, so 0 or 2 both give false.
				if (skipStar) {
					item.put("is_star", false);
				} else {
					if (object.getInt("is_star") == 1) {
						item.put("is_star", true);
					} else {
						item.put("is_star", false);
					}
				}
				item.put("price", object.getString("price"));
				// Each item records which request produced it; parseV2ProductList and
				// parseV2SearchList do not add this key.
				item.put("requestMethod", "ACTION_GET_PRODUCT_LIST");
				ids.add(item);
			}
			result.put("product_list", ids);
		} catch (JSONException e) {
			Utils.D("have json exception when parse Recommend result", e);
			// Any item failure discards the whole page, including next_page, so callers never see
			// a partial list from this parser.
			result = null;
		}
		return result;
	}
	
	private static HashMap<String, Object> parseProductDetail(Context context, String response){
	    // Returns a flat map of fifteen product fields, all stored as strings via getString,
	    // including numeric ones such as size and version_code.
	    if (response == null) {
            return null;
        }
	    Utils.D("parseProductDetail result:" + response);
	    HashMap<String, Object> result = null;
	    try {
            JSONObject jsonBody = new JSONObject(response);
            if (!jsonBody.getString("status").equals("0")) {
                return null;
            }
            // The map is created before the fields are read. A missing key, for example filemd5,
            // leaves a partial map that is returned, because the catch does not reset result.
            result = new HashMap<String, Object>();
            result.put("appid", jsonBody.getString("appid"));
            result.put("packagename", jsonBody.getString("packagename"));
            result.put("icon_url", jsonBody.getString("icon_url"));
            result.put("name", jsonBody.getString("name"));
            result.put("author", jsonBody.getString("author"));
            result.put("size", jsonBody.getString("size"));
            result.put("desc", jsonBody.getString("desc"));
            result.put("version_name", jsonBody.getString("version_name"));
            result.put("version_code", jsonBody.getString("version_code"));
            result.put("download_url", jsonBody.getString("download_url"));
            result.put("thumbs", jsonBody.getString("thumbs"));
            result.put("price", jsonBody.getString("price"));
            result.put("filemd5", jsonBody.getString("filemd5"));
        } catch (JSONException e) {
            Utils.D("have json exception when parse Recommend result", e);
        }
	    return result;
	}
	
    private static HashMap<String, Object> parseGetMoney(
            Context context, String response) {

        // Returns a map holding only "money", as text; it returns null for a null body or a
        // non-zero status.
        if (response == null) {
            return null;
        }
        Utils.D("parseGetMoney result:" + response);
        HashMap<String, Object> result = null;
        try {
            JSONObject jsonBody = new JSONObject(response);
            if (!jsonBody.getString("status").equals("0")) {
                return null;
            }
            result = new HashMap<String, Object>();
            // A missing money key after a status of "0" leaves an empty map, not null, because the
            // map exists before the read.
            result.put("money", jsonBody.getString("money"));
        } catch (JSONException e) {
            Utils.D("have json exception when parse Recommend result", e);
        }
        return result;
    }
    
  //下载上报成功与否的返回参数
  	private static HashMap<String, Object> parseReport(
  			Context context, String response){
          // Unlike the other status-checked parsers, a non-zero status still yields a map. Status
          // "2", for example, gives {appid="0"}, while status "0" copies the server's appid.
          if (response == null){
              return null;
          }
     Utils.D("parseGetMoney result:" + response);
     HashMap<String, Object> result = null;
     try {
         JSONObject jsonBody = new JSONObject(response);
         // A missing status throws before the map is created, so only that case and a null body
         // return null.
         String status = jsonBody.getString("status");
         result = new HashMap<String, Object>();
         if(!status.equals("0")){
        	 result.put("appid", "0");
         }else{
        	 result.put("appid",jsonBody.getString("appid"));
         }
     } catch (JSONException e) {
             Utils.D("have json exception when parse Recommend result", e);
         }
         return result;
  	}
    
  	 /**
	     * 解析购买状态结果
	     * 
	     * @param context
	     * @param response
	     */
	    private static HashMap<String, Object> parseBuyApp(
	            Context context, String response) {

	        // No status check is made: status and message are copied for the caller to judge. If
	        // message is missing, the map holds only status.
	        if (response == null) {
	            return null;
	        }
	        Utils.D("parseBuyApp result:" + response);
	        HashMap<String, Object> result = null;
	        try {
	            JSONObject jsonBody = new JSONObject(response);
	            result = new HashMap<String, Object>();
	            result.put("status", jsonBody.getString("status"));
	            result.put("message", jsonBody.getString("message"));
	        } catch (JSONException e) {
	            Utils.D("have json exception when parse Recommend result", e);
	        }
	        return result;
	    }
	    
	    /**
	     * 解析分类菜单
	     * @param context
	     * @param response
	     * @return
	     */
	    private static HashMap<String, Object> parseV2CategoryMenu(
                Context context, String response) {
            // Returns {list=[...]} of string maps with id, icon, name and seq, or null for a null
            // body, a non-zero status or an empty list.
            if (response == null) {
                return null;
            }
            Utils.D("parseV2CategoryMenu result:" + response);
            HashMap<String, Object> result = null;
            ArrayList<HashMap<String, String>> ids = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                if (!jsonBody.getString("status").equals("0")) {
                    return null;
                }
                JSONArray array = jsonBody.getJSONArray("list");
                int arrayLength = array.length();
                if (arrayLength <= 0) {
                    return null;
                }
                // The map is created before the loop, but "list" is only added after every entry
                // parses. A bad entry therefore returns an empty map instead of null.
                result = new HashMap<String, Object>();
                ids = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("id", object.getString("id"));
                    item.put("icon", object.getString("icon"));
                    item.put("name", object.getString("name"));
                    // seq is kept as text, so sorting it as a string would put "10" before "9".
                    item.put("seq", object.getString("seq"));
                    ids.add(item);
                }
                result.put("list", ids);
            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            return result;
        }
	    
	    private static HashMap<String, Object> parseV2ProductList(
                Context context, String response, boolean skipStar) {
            // Same item shape and is_star rule as parseProductList, without the requestMethod tag
            // and without the null reset on failure.
            if (response == null) {
                return null;
            }
            Utils.D("parseProductList result:" + response);
            HashMap<String, Object> result = null;
            ArrayList<HashMap<String, Object>> ids = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                if (!jsonBody.getString("status").equals("0")) {
                    return null;
                }
                JSONArray array = jsonBody.getJSONArray("list");
                int arrayLength = array.length();
                if (arrayLength <= 0) {
                    return null;
                }
                result = new HashMap<String, Object>();
                // next_page is stored before the loop. A later bad item leaves a map with only
                // next_page and no product_list.
                result.put("next_page", jsonBody.getInt("next_page"));
                ids = new ArrayList<HashMap<String, Object>>();
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("appid", object.getString("appid"));
                    item.put("packagename", object.getString("packagename"));
                    item.put("icon_url", object.getString("icon_url"));
                    item.put("name", object.getString("name"));
                    if (skipStar) {
                        item.put("is_star", false);
                    } else {
                        if (object.getInt("is_star") == 1) {
                            item.put("is_star", true);
                        } else {
                            item.put("is_star", false);
                        }
                    }
                    item.put("price", object.getString("price"));
                    ids.add(item);
                }
                result.put("product_list", ids);
            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            return result;
        }
	    
	    /**
	     * 搜索应用
	     * @param context
	     * @param response
	     * @param skipStar
	     * @return
	     */
	    private static HashMap<String, Object> parseV2SearchList(
                Context context, String response, boolean skipStar) {
            // Parses search hits into product_list with the same item fields as the v2 list, but
            // the reply carries no next_page, so none is read.
            if (response == null) {
                return null;
            }
            Utils.D("parseProductList result:" + response);
            HashMap<String, Object> result = null;
            ArrayList<HashMap<String, Object>> ids = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                ZyLog.i("搜索应用", "jsonBody="+jsonBody);
                String status=jsonBody.getString("status");
                ZyLog.i("搜索应用", "status="+status);
                if (!status.equals("0")) {
                    return null;
                }
                JSONArray array = jsonBody.getJSONArray("list");
                ZyLog.i("搜索应用", "array="+array);
                ZyLog.i("搜索应用", "array.length()="+array.length());
                int arrayLength = array.length();
                if (arrayLength <= 0) {
                    return null;
                }
                // As in the other v2 parsers, a failure inside the loop returns an empty map,
                // because product_list is only added after the loop.
                result = new HashMap<String, Object>();
                ids = new ArrayList<HashMap<String, Object>>();
                ZyLog.i("搜索应用", "searchArray="+ids.toString());
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, Object> item = new HashMap<String, Object>();
                    item.put("appid", object.getString("appid"));
                    item.put("packagename", object.getString("packagename"));
                    item.put("icon_url", object.getString("icon_url"));
                    item.put("name", object.getString("name"));
                    if (skipStar) {
                        item.put("is_star", false);
                    } else {
                        // Without skipStar, an item that lacks is_star makes getInt throw and ends
                        // the whole parse.
                        if (object.getInt("is_star") == 1) {
                            item.put("is_star", true);
                        } else {
                            item.put("is_star", false);
                        }
                    }
                    item.put("price", object.getString("price"));
                    ZyLog.i("搜索应用", "item="+item.toString());
                    ids.add(item);
                }
                ZyLog.i("搜索应用", "searchArray="+ids.toString());
                result.put("product_list", ids);
            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            ZyLog.i("搜索应用", "parseV2SearchList的result="+result);
            return result;
        }
	    
	    private static HashMap<String, Object> parseV2AdvList(
                Context context, String response) {
            // Returns {list=[...]} of string maps for advert entries, or null for a null body, a
            // non-zero status or an empty list.
            if (response == null) {
                return null;
            }
            Utils.D("parseV2AdvList result:" + response);
            HashMap<String, Object> result = null;
            ArrayList<HashMap<String, String>> ids = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                if (!jsonBody.getString("status").equals("0")) {
                    return null;
                }
                JSONArray array = jsonBody.getJSONArray("list");
                int arrayLength = array.length();
                if (arrayLength <= 0) {
                    return null;
                }
                result = new HashMap<String, Object>();
                ids = new ArrayList<HashMap<String, String>>();
                for (int i = 0; i < arrayLength; i++) {
                    JSONObject object = array.getJSONObject(i);
                    HashMap<String, String> item = new HashMap<String, String>();
                    item.put("appid", object.getString("appid"));
                    item.put("adimg", object.getString("adimg"));
                    item.put("type", object.getString("type"));
                    item.put("url", object.getString("url"));
                    // Each entry is tagged with its source request, in the same way
                    // parseProductList tags its items.
                    item.put("requestMethod", "ACTION_V2_GET_ADVLIST");
                    ids.add(item);
                }
                result.put("list", ids);
            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            return result;
        }
	    
	    /**
	     * 获取用户信息
	     * @param context
	     * @param response
	     * @return
	     */
        private static HashMap<String, Object> parseGetUser(
                Context context, String response) {
            // Returns null for a null body or a non-zero status. Otherwise it always returns all
            // eight keys.
            if (response == null) {
                return null;
            }
            HashMap<String, Object> result = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                if (!jsonBody.getString("status").equals("0")) {
                    return null;
                }
                result = new HashMap<String, Object>();
                // optString returns "" for a missing key, so only the JSON constructor or the
                // status read can throw here.
                result.put("userid", jsonBody.optString("userid"));
                result.put("money", jsonBody.optString("money"));
                result.put("androidid", jsonBody.optString("androidid"));
                result.put("company", jsonBody.optString("company"));
                result.put("imsi", jsonBody.optString("imsi"));
                result.put("model", jsonBody.optString("model"));
                result.put("phone", jsonBody.optString("phone"));
                result.put("ver", jsonBody.optString("ver"));
            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            return result;
        }


        private static HashMap<String, Object> parseV2CheckBind(
                Context context, String response) {
            // Returns status and phone for the caller to judge, without comparing status to "0".
            if (response == null) {
                return null;
            }
            HashMap<String, Object> result = null;
            try {
                JSONObject jsonBody = new JSONObject(response);
                // This first read makes a missing status throw before the map exists, so such a
                // reply returns null instead of an empty map.
                jsonBody.getString("status");
                result = new HashMap<String, Object>();
                result.put("status", jsonBody.getString("status"));
                // phone uses optString, so an absent phone becomes "" and cannot cause an
                // exception.
                result.put("phone", jsonBody.optString("phone"));

            } catch (JSONException e) {
                Utils.D("have json exception when parse Recommend result", e);
            }
            return result;
        }
    
	//检查余额
	   private static HashMap<String, Object> parseApiV2GetMoney(
	            String response) {

	        // No status check is made; all five fields are copied in order. A missing chargeurl
	        // leaves money, watch_userid, status and message in the map.
	        if (response == null) {
	            return null;
	        }
	        Utils.D("parseGetMoney result:" + response);
	        HashMap<String, Object> result = null;
	        try {
	            JSONObject jsonBody = new JSONObject(response);
	            result = new HashMap<String, Object>();
	            result.put("money", jsonBody.getString("money"));
	            // watch_userid is stored as an Integer rather than text, so callers must read it
	            // as a number.
	            result.put("watch_userid", jsonBody.getInt("watch_userid"));
	            result.put("status", jsonBody.getString("status"));
	            result.put("message", jsonBody.getString("message"));
	            result.put("chargeurl", jsonBody.getString("chargeurl"));
	        } catch (JSONException e) {
	            Utils.D("have json exception when parse Recommend result", e);
	        }
	        return result;
	    }
	   
	   /**
	     * 收费应用(验证应用激活状态)
	     */
	    private static HashMap<String, Object> parseApiV2CheckBuy(
	            String response) {

	        // Copies status, message and activate without checking status. A missing activate
	        // leaves a map with only status and message.
	        if (response == null) {
	            return null;
	        }
	        Utils.D("parseApiV2CheckBuy result:" + response);
	        HashMap<String, Object> result = null;
	        try {
	            JSONObject jsonBody = new JSONObject(response);
	            result = new HashMap<String, Object>();
	            result.put("status", jsonBody.getString("status"));
	            result.put("message", jsonBody.getString("message"));
	            // activate must be numeric for getInt; it is stored as an Integer, unlike status
	            // and message, which are strings.
	            result.put("activate", jsonBody.getInt("activate"));
	        } catch (JSONException e) {
	            Utils.D("have json exception when parse Recommend result", e);
	        }
	        return result;
	    }
}
