/*
 * Maps each server operation to an action number and an endpoint. Each operation has one static
 * method that fills a HashMap of request fields and hands it to KalleFactory.KallePost. The action
 * constants 0 to 19 double as indexes into API_URLS, so the array order must match them, and a new
 * endpoint needs a constant and a URL at the same position. Every request carries the
 * application's "base" object, and many add the session user id. Results and errors reach the
 * given listener asynchronously, tagged with the action number.
 */
package com.jx.market.common.net;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.jx.market.common.MyApplication;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketAPI {

	/*
	 * Api action constants
	 */
	public static final int ACTION_REGISTER = 0; // 注册

	public static final int ACTION_CHECK_NEW_VERSION = 1; // 检查新版本

	public static final int ACTION_CHECK_UPGRADE = 2; // 检查升级

	public static final int ACTION_GET_CATEGORY = 3; // 获得分类

	public static final int ACTION_GET_PRODUCT_LIST = 4; // 获取应用列表

	public static final int ACTION_GET_PRODUCT_DETAIL = 5; // 获取应用详情

	public static final int ACTION_GET_MONEY = 6; // 获取余额

	public static final int ACTION_BUY_PROEUCT = 7; // 购买应用
	
	public static final int ACTION_DOWNLOAD_REPORT = 8; // 下载上报

	public static final int ACTION_V2_GET_CATEGORYMENU = 9; // v2获得分类

	public static final int ACTION_V2_GET_CUSTOMAPPS = 10; // v2获得应用列表

	public static final int ACTION_V2_GET_ADVLIST = 11; // v2获得广告列表

	public static final int ACTION_V2_GET_USER = 12; // v2获得用户

	public static final int ACTION_V2_CHECK_BIND = 13; // v2检查绑定

	public static final int ACTION_V2_GET_SEARCHAPPS = 14; // v2获得搜索应用列表

	public static final int ACTION_LOG_IN = 15; // 登录

	public static final int ACTION_API_V2_GETMONEY = 16; // v2获取余额

	public static final int ACTION_API_V2_BUYAPP = 17; // v2购买应用

	public static final int ACTION_API_V2_CHECKBUY = 18; // v2检查购买

	public static final int ACTION_REPORT_WALLET_BUYINFO = 19; // 钱包消费

	/**
	 * Each entry in API_URLS is this prefix plus a path, so changing it moves every endpoint at
	 * once.
	 */
	public static final String API_HOST = "http://market.example:7700/aeeserver/";

    /*
	 * Api urls, indexed by action
	 */
	public static final String API_URLS[] = { 
		API_HOST + "regist", 
		API_HOST + "checkNewVersion",
		API_HOST + "checkUpgrade", 
		API_HOST + "getCategory",
		API_HOST + "getProductList", 
		API_HOST + "getProductDetail",
		API_HOST + "getMoney",
		API_HOST + "buyApp", 
		API_HOST + "downloadReport", 
		API_HOST + "v2/getcategorymenu",
		API_HOST + "v2/getcustomapps", 
		API_HOST + "v2/getadvlist", 
		API_HOST + "v2/getuser",
		API_HOST + "v2/checkbind", 
		API_HOST + "v2/serchapp",
		API_HOST + "login", 
		API_HOST + "apiv2/getmoney",
		API_HOST + "apiv2/buyapp",
		API_HOST + "apiv2/checkbuy",
		API_HOST + "apiv2/reportbuyinfo"
		};

	/*
	 * Register client info: "base"
	 */
	public static void register(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		// The HashMap capacity arguments here and below only size the initial table; extra entries
		// make the map grow, so no key is lost.
		Map<String, Object> params = new HashMap<String, Object>(3);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		// Sends only "base"; logIn builds the same body and differs only in action and URL.
		KalleFactory.KallePost(context,ACTION_REGISTER,handler,params);
	}

	/*
	 * 检查新版本: "base"
	 */
	public static void checkNewVersion(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {

		Session.get(context);

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		KalleFactory.KallePost(context, ACTION_CHECK_NEW_VERSION,
				handler, params);
	}

	/*
	 * 检测升级: "base", "upgrade_list" (packagename, version_code of installed apps), "userid"
	 */
	public static void checkUpgrade(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		// The capacity of 1 is exceeded by the three keys added below, and the map simply grows.
		Map<String, Object> params = new HashMap<String, Object>(1);
		// Each installed package becomes one {packagename, version_code} object in the upgrade
		// list.
		List<PackageInfo> list = Utils.getInstalledApps(context);
		
		ZyLog.i("检测升级", "list:"+list.toString());

		JSONArray jsonArray = new JSONArray();
		for (PackageInfo pk : list) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("packagename", pk.packageName);
				// The version code is sent as a decimal string; versionCode 42 becomes "42".
				obj.put("version_code", String.valueOf(pk.versionCode));

			} catch (JSONException e) {
				// The exception is only printed, so this object is still appended even if a field
				// was not set.
				e.printStackTrace();
			}
			jsonArray.put(obj);
		}
		ZyLog.i("检测升级", "jsonArray:"+jsonArray.toString());
        params.put("base", MyApplication.getInstance().getBaseOjb());
		// The JSONArray goes into the map unchanged, so the request body nests it as an array, not
		// as a quoted string.
		params.put("upgrade_list", jsonArray);
		// The user id is read from the session that Session.get returns for this context.
		params.put("userid", Session.get(context).getUid());
		
		ZyLog.d("jx", "checkUpgrade:"+params.toString());
		KalleFactory.KallePost(context, ACTION_CHECK_UPGRADE,
				handler, params);
	}

	/*
	 * 返回分类列表: "base", "userid", "main"
	 */
	public static void getCategory(Context context,
			final ApiAsyncTask.ApiRequestListener handler,int cate_id) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		// The category id is sent as a string under "main", so cate_id 3 becomes "3".
		params.put("main", String.valueOf(cate_id));

		KalleFactory.KallePost(context, ACTION_GET_CATEGORY,handler, params);
	}

	/*
	 * 获取应用列表: "base", "userid", "cid", "page", "sort"
	 */
	public static void getProductList(Context context,
			final ApiAsyncTask.ApiRequestListener handler, int page, String id,
			int sort) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		// id is already a string and is sent as is, while page and sort are converted; page 2 and
		// sort 1 become "2" and "1".
		params.put("cid", id);
		params.put("page", String.valueOf(page));
		params.put("sort", String.valueOf(sort));

		KalleFactory.KallePost(context,ACTION_GET_PRODUCT_LIST,
				handler, params);
	}

	/*
	 * 获取应用详情: "base", "userid", "appid"
	 */
	public static void getProductDetail(Context context,
			final ApiAsyncTask.ApiRequestListener handler, String appid) {

		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		// The app id goes to the server unchanged; a null value leaves the key out of the body.
		params.put("appid", appid);

		KalleFactory.KallePost(context, ACTION_GET_PRODUCT_DETAIL,
				handler, params);
	}

	/*
	 * 获取余额: "userid", "base"
	 */
	public static void getMoney(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("userid", Session.get(context).getUid());
		// Same fields as the v2 getMoney variant's caller might expect, but this one also sends
		// the session user id, which apiv2_getMoney does not.
		params.put("base", MyApplication.getInstance().getBaseOjb());

		KalleFactory.KallePost(context,ACTION_GET_MONEY,handler, params);

	}

	/*
	 * 购买应用: "base", "userid", "appid"
	 */
	public static void buyApp(Context context,
			final ApiAsyncTask.ApiRequestListener handler, String id) {
		Map<String, Object> params = new HashMap<String, Object>(6);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		// The id parameter is sent under the key "appid".
		params.put("appid", id);

		KalleFactory.KallePost(context, ACTION_BUY_PROEUCT,
				handler, params);
	}

	/*
	 * 下载上报: "base", "userid", "appid", "package"
	 */
	public static void downloadReport(Context context, String id,
			String packagename, final ApiAsyncTask.ApiRequestListener handler) {
		// Unlike most methods here, the listener comes last; packagename is sent under the key
		// "package".
		Map<String, Object> params = new HashMap<String, Object>(6);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		params.put("appid", id);
		params.put("package", packagename);

		KalleFactory.KallePost(context, ACTION_DOWNLOAD_REPORT,
				handler, params);

	}

	/*
	 * v2获得分类: "base", "userid"
	 */
	public static void getV2CategoryMenu(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {

		Map<String, Object> params = new HashMap<String, Object>(6);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		// Sends the same two fields as getV2AdvList, getV2GetUser and getV2CheckBind; only the
		// action and URL differ.
		params.put("userid", Session.get(context).getUid());

		KalleFactory.KallePost(context,
				ACTION_V2_GET_CATEGORYMENU, handler, params);

	}

	/*
	 * v2获得应用列表: "base", "userid", "cateid", "page"
	 */
	public static void getV2Customapps(Context context,
			final ApiAsyncTask.ApiRequestListener handler, int page, int cateId) {
		Map<String, Object> params = new HashMap<String, Object>(16);
		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());
		// cateId goes under the lower-case key "cateid" and, like page, is sent as a decimal
		// string.
		params.put("cateid", String.valueOf(cateId));
		params.put("page", String.valueOf(page));

		KalleFactory.KallePost(context,
				ACTION_V2_GET_CUSTOMAPPS, handler, params);

	}

	/*
	 * v2获得广告列表: "base", "userid"
	 */
	public static void getV2AdvList(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());

		KalleFactory.KallePost(context, ACTION_V2_GET_ADVLIST,
				handler, params);

	}

	/*
	 * v2获得用户: "base", "userid"
	 */
	public static void getV2GetUser(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());

		KalleFactory.KallePost(context, ACTION_V2_GET_USER,
				handler, params);

	}

	/*
	 * v2检查绑定: "base", "userid"
	 */
	public static void getV2CheckBind(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(6);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		params.put("userid", Session.get(context).getUid());

		KalleFactory.KallePost(context, ACTION_V2_CHECK_BIND,
				handler, params);

	}

	/*
	 * v2搜索应用: "base", "userid", "keyword"
	 */
	public static void getV2SearchApps(Context context,
			final ApiAsyncTask.ApiRequestListener handler, String userId, String keyword) {

		Map<String, Object> params = new HashMap<String, Object>(16);

		params.put("base", MyApplication.getInstance().getBaseOjb());
		// The user id comes from the caller, not the session, so it may differ from
		// Session.get(context).getUid(); a null keyword or id leaves that key out.
		params.put("userid", userId);
		params.put("keyword", keyword);
		// Logs the map before it is sent; KallePost logs the JSON body built from it.
		ZyLog.i("搜索应用", "params=" + params);

		KalleFactory.KallePost(context,
				ACTION_V2_GET_SEARCHAPPS, handler, params);

	}

	/*
	 * 登录: "base"
	 */
	public static void logIn(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(3);
        // Sends only "base"; no user id is included before login.
        params.put("base", MyApplication.getInstance().getBaseOjb());

		KalleFactory.KallePost(context, ACTION_LOG_IN, handler,
				params);

	}

	/*
	 * v2获取余额: "base"
	 */
	public static void apiv2_getMoney(Context context,
			final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(3);
        // Unlike getMoney, no user id is sent; the server gets only "base".
        params.put("base", MyApplication.getInstance().getBaseOjb());

		KalleFactory.KallePost(context, ACTION_API_V2_GETMONEY,
				handler, params);

	}

	/*
	 * v2购买应用: "base", "diamond", "appname", "buyitem", "package"
	 */
	public static void apiv2_buyApp(Context context,
			final ApiAsyncTask.ApiRequestListener handler, String diamond,
			String appName, String buyItem, String packageName) {
		Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("base", MyApplication.getInstance().getBaseOjb());

		// diamond and the other three values are sent unchanged as strings under their lower-case
		// keys.
		params.put("diamond", diamond);
		params.put("appname", appName);
		params.put("buyitem", buyItem);
		params.put("package", packageName);

		KalleFactory.KallePost(context, ACTION_API_V2_BUYAPP,
				handler, params);

	}

	/*
	 * v2检查购买: "base", "buyitem", "package"
	 */
	public static void apiv2_checkBuy(Context context,
			final ApiAsyncTask.ApiRequestListener handler, String buyItem,
			String packageName) {
		Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("base", MyApplication.getInstance().getBaseOjb());

		// buyitem and package are passed through as given, with no user id.
		params.put("buyitem", buyItem);
		params.put("package", packageName);

		KalleFactory.KallePost(context, ACTION_API_V2_BUYAPP,
				handler, params);

	}

	// 钱包消费: "base", "buyitem", "diamond"
	public static void ReportBuyinfo(Context context, String buyItem,
			String diamond, final ApiAsyncTask.ApiRequestListener handler) {
		Map<String, Object> params = new HashMap<String, Object>(6);
        params.put("base", MyApplication.getInstance().getBaseOjb());

		// As in downloadReport, the listener is the last parameter; buyItem and diamond are sent
		// unchanged next to "base".
		params.put("buyitem", buyItem);
		params.put("diamond", diamond);

		KalleFactory.KallePost(context,
				ACTION_REPORT_WALLET_BUYINFO, handler, params);
	}

}
