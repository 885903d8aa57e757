/*
 * Static helpers around the Umeng analytics SDK. init configures UMConfigure, and the lifecycle
 * and profile methods forward directly to MobclickAgent. Each onEvent method builds a fresh string
 * map of attributes and reports it under a fixed event ID, or under the caller's ID in one
 * download overload. Several events read the current uid through Session.get(context), so a
 * session must be obtainable for that context whenever they run.
 */
package com.jx.market.common.util;

import android.content.Context;

import com.jx.market.common.session.Session;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.HashMap;

public class MobclickAgentUtil {

    /**
     * Key that init hands to UMConfigure.init.
     */
    private static final String appKey = "YOUR_UMENG_APP_KEY";
    private static final String appSecret = "YOUR_UMENG_APP_SECRET";
    private static final int deviceType = 1;
    /**
     * Static and mutable, so one value is shared by every caller in the process.
     */
    private static String mDeviceToken = "";

    public static void init(Context context) {
        // Passes the fixed channel string "xsm_A", deviceType, and null for the final argument,
        // which UMConfigure.init takes as the push secret.
        UMConfigure.init(context, appKey, "xsm_A", deviceType, null);
    }
    
    /**
     * Empty body; calling it has no effect.
     */
    public static void onCreate(Context context) {
    }

    public static void setScenarioType(Context context) {
        // Selects the SDK's normal scenario type for this context.
        MobclickAgent.setScenarioType(context, MobclickAgent.EScenarioType.E_UM_NORMAL);
    }

    public static void onProfileSignIn(String uid) {
        // 注册接口
        MobclickAgent.onProfileSignIn(uid);
    }

    public static void onProfileSignOff() {
        // 注销事件
        MobclickAgent.onProfileSignOff();
    }

    public static void onResume(Context active) {
        // Forwards the resume to the SDK; it pairs with onPause, which should be called for the
        // same context.
        MobclickAgent.onResume(active);
    }

    public static void onPause(Context active) {
        MobclickAgent.onPause(active);
    }

    // ======================================友盟事件统计=========================================
    /**
     * 下载事件
     * 
     * @param context
     * @param packName
     * @param name
     * @param type
     */
    public static void onEventDownload(Context context, String packName, String name, String type) {
        // Each call builds a new map, so attributes never carry over from an earlier event.
        HashMap<String, String> root = new HashMap<String, String>();
        // Session must be obtainable for this context.
        root.put("uid", Session.get(context).getUid());
        // HashMap accepts null values, so a null argument is stored as a null attribute rather
        // than rejected.
        root.put("pkgname", packName);
        root.put("name", name);
        root.put("type", type);
        MobclickAgent.onEvent(context, "download", root);
    }

    /**
     * Same attributes as the four-argument version, but the event ID comes from the caller's from
     * value; for example, from "search" reports under "search" instead of "download".
     */
    public static void onEventDownload(Context context, String packName, String appName, String type, String from) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("uid", Session.get(context).getUid());
        root.put("pkgname", packName);
        root.put("name", appName);
        root.put("type", type);
        MobclickAgent.onEvent(context, from, root);
    }

    /**
     * 应用安装事件
     * 
     * @param context
     * @param name
     */
    public static void onEventInstall(Context context, String name) {
        // Carries only the app name, with no uid or package.
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("name", name);
        MobclickAgent.onEvent(context, "install", root);
    }

    /**
     * 启动应用事件
     * 
     * @param context
     * @param packName
     * @param name
     */
    public static void onEventStartApp(Context context, String packName, String name) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("uid", Session.get(context).getUid());
        root.put("pkgname", packName);
        root.put("name", name);
        MobclickAgent.onEvent(context, "startapp", root);
    }

    /**
     * 页面事件
     * 
     * @param context
     * @param pagename
     */
    public static void onEventPage(Context context, String pagename) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("pagename", pagename);
        MobclickAgent.onEvent(context, "page", root);
    }

    /**
     * Reports under the same "page" event ID as onEventPage, but with pkgname and name keys
     * instead of pagename, so both kinds of record land in one event.
     */
    public static void onEventDetail(Context context, String packName, String appName) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("pkgname", packName);
        root.put("name", appName);
        MobclickAgent.onEvent(context, "page", root);
    }

    /**
     * 下拉刷新事件
     * 
     * @param context
     * @param pagename
     */
    public static void onEventPullDown(Context context, String pagename) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("pagename", pagename);
        MobclickAgent.onEvent(context, "pulldown", root);
    }

    public static void onEventError(Context context, String msg) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("msg", msg);
        MobclickAgent.onEvent(context, "error", root);
    }

    public static void onEventStartDownLoad(Context context, String appName) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("name", appName);
        // Also writes the name to the local log before reporting.
        ZyLog.i("换断网下载", "name=" + appName);
        MobclickAgent.onEvent(context, "app_download_start", root);
    }

    /**
     * "查看详情"的次数
     * 
     * @param appName
     */
    public static void onEventShowDetail(Context context, String appName) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("name", appName);
        MobclickAgent.onEvent(context, "detail", root);
    }

    /**
     * 显示payPage
     * 
     * @param name
     */
    public static void onEventShowPayPage(Context context, String name) {
        HashMap<String, String> root = new HashMap<String, String>();
        // The argument is stored under the key "from", not "name".
        root.put("from", name);
        MobclickAgent.onEvent(context, "paypage", root);
    }

    /**
     * 点开广告应用次数
     * 
     * @param appId
     */
    public static void onEventShowAdvDetail(Context context, String appId) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("appid", appId);
        // adv_detail, adv_web and adv_other are separate event IDs, each keyed by the kind of
        // target opened.
        MobclickAgent.onEvent(context, "adv_detail", root);
    }

    /**
     * 点开广告网页次数
     * 
     * @param url
     */
    public static void onEventShowAdvWeb(Context context, String url) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("url", url);
        MobclickAgent.onEvent(context, "adv_web", root);
    }

    /**
     * 点开广告其他
     * 
     * @param className
     */
    public static void onEventShowAdvOther(Context context, String className) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("classname", className);
        MobclickAgent.onEvent(context, "adv_other", root);
    }

    /**
     * 点击分类时候的统计
     * 
     * @param cateName
     */
    public static void onEventCate(Context context, String cateName) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("catename", cateName);
        MobclickAgent.onEvent(context, "cate", root);
    }

    /**
     * 搜索出现的app
     * 
     * @param appName
     */
    public static void onEventSearchApp(Context context, String appName) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("appname", appName);
        MobclickAgent.onEvent(context, "searchapp", root);
    }

    /**
     * 点击广播详情的统计
     * 
     * @param context
     * @param appId
     */
    public static void onEventShowZtBroadCastDetail(Context context, String appId) {
        HashMap<String, String> root = new HashMap<String, String>();
        root.put("appid", appId);
        // The event ID is sent exactly as spelled here, so its reports are grouped under this
        // string.
        MobclickAgent.onEvent(context, "braodcast_detail", root);
    }

    public static void onEventShowLibao(Context context, String from, String uid) {
        HashMap<String, String> root = new HashMap<String, String>();
        // The uid comes from the caller rather than from Session, so it is whatever value the
        // caller passes.
        root.put("uid", uid);
        root.put("from", from);
        MobclickAgent.onEvent(context, "showlibao", root);
    }

}
