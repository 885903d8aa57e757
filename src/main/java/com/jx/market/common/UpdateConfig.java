/*
 * Configures the shared UpdateHelper for a version check. It posts JSON holding the device info
 * from MyApplication.getBaseOjb, a fixed app id and the signing fingerprint to the check URL. The
 * response's "data" object is then parsed into an Update. Because initPost reads
 * MyApplication.getInstance, it depends on that object's onCreate having stored the instance and
 * its context.
 */
package com.jx.market.common;

import android.content.Context;

import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.Sha1;
import com.jx.market.common.util.ZyLog;
import com.dalvidor.update.ParseData;
import com.dalvidor.update.UpdateHelper;
import com.dalvidor.update.bean.Update;
import com.dalvidor.update.type.RequestType;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateConfig {


    /**
     * Resolved once, from the MarketAPI table entry for the version-check action, when the class
     * loads.
     */
    private static String checkUrl = MarketAPI.API_URLS[MarketAPI.ACTION_CHECK_NEW_VERSION];
    private static String json_result = "{\n" +
            "    \"appid\": 1000,\n" +
            "    \"desc\": \"更新说明：优化了页面滑动速度。\",\n" +
            "    \"download_url\": \"http://wap.apk.anzhi.com/data3/apk/201512/20/55089e385f6e9f350e6455f995ca3452_26503500.apk\",\n" +
            "    \"force\": 1,\n" +
            "    \"message\": \"OK\",\n" +
            "    \"sha1\": \"D9D24A8AB04D9758252ECC60E4B24F6BE09B29C3\",\n" +
            "    \"size\": 1331928,\n" +
            "    \"status\": \"0\",\n" +
            "    \"time\": \"2018-09-04 10:31:47\",\n" +
            "    \"vercode\": 101,\n" +
            "    \"vername\": \"v1.0.0\"\n" +
            "}";

    public static void initPost(Context context) {
        // Initialised before getInstance is used in the builder chain below.
        UpdateHelper.init(context);
        JSONObject params = new JSONObject();
        JSONObject base = MyApplication.getInstance().getBaseOjb();
        try {
            // The device info is nested under "base", not merged into the top level.
            params.put("base", base);
            params.put("appid", "1000");
            // Same colon-stripped fingerprint format that getBaseOjb sends under its own "sha1"
            // key.
            params.put("sha1", Sha1.getCertificateSHA1Fingerprint(context).replace(":", ""));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        UpdateHelper.getInstance()
                .setMethod(RequestType.post_json)
                .setCheckUrl(checkUrl, params.toString())
                .setClearCustomLayoutSetting()
                .setCheckJsonParser(new ParseData() {
                    @Override
                    public Update parse(String httpResponse) {

                        ZyLog.d("jxapp", "============Update parse  begin ===========" + httpResponse);
                        Update update = new Update();
                        try {
                            // A missing "data" key throws JSONException and lands in the catch.
                            // Keys set before a failure stay in the returned Update, and later
                            // ones stay unset.
                            JSONObject result = new JSONObject(httpResponse).getJSONObject("data");
                            if (result == null) {
                                return update;
                            }
                            update.setUpdateUrl(result.getString("apk_url"));
                            // The server sends numbers as strings, e.g. "101" becomes version code
                            // 101.
                            update.setVersionCode(Integer.valueOf(result
                                    .getString("version_code")));
                            update.setApkSize(Integer.valueOf(result.getString("size")));
                            update.setVersionName(result.getString("version_name"));
                            update.setUpdateContent(result.getString("desc"));
                            // Only the exact string "1" forces the update; "0" or any other value
                            // does not.
                            if ("1".equals(result.getString("update_level"))) {//1 强制，0否
                                update.setForce(true);
                            } else {
                                update.setForce(false);
                            }
                            update.setMd5(result.getString("sha1"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return update;
                    }
                }).setOnlineJsonParser(new ParseData() {
            @Override
            public String parse(String s) {
                // The online parser ignores its input and always returns null.
                return null;
            }
        });
    }
}
