/*
 * Base activity that the app's own screens extend. It wires every lifecycle step and key event
 * into the knob encoder and MobclickAgentUtil, and it offers a purchase check and a gift-pack
 * payment flow. For the gift pack, showLibaoDialog reads the pack for the session's company from
 * MyApplication and decides whether to show it from the calling source and a once-a-day mark. It
 * builds the pay URL, fetches it through Kalle, and then opens PayActivityV2 either directly or
 * from a LiBaoDialog. The mark is a timestamp stored under "showlibao" in mSharedPrefs; the dialog
 * is reused between replies and is dismissed in onDestroy.
 */
package com.jx.market.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.jx.knobencoder.KnobEventEncoder;
import com.jx.knobencoder.helper.KnobEventEncoderHelper;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.entity.LibaoDownload;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.KalleCustomConfiguration;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.AppInfoUtils;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.PayActivityV2;
import com.jx.market.ui.v2.view.LiBaoDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * Base of the screens that lay themselves out: subclasses call setContentView in their own
 * onCreate. It holds the session, the knob encoder (fed with the lifecycle and every key event),
 * the shared preferences, the title bar helper and the gift-pack and purchase-check requests.
 */
public class BaseActivity extends AppCompatActivity {

    /** Default gift-pack pay-URL service, used when the gift pack names no active URL. */
    private static final String DEFAULT_PAY_URL = "http://appmarket.example/market/game/getpayurl";

    /**
     * Set in onCreate, so subclasses can use it once super.onCreate has returned.
     */
    protected Session mSession;
    protected Context context = this;
    protected KnobEventEncoder knobEventEncoder;
    protected SharedPreferences mSharedPrefs;

    /**
     * Built on the first category-1 gift-pack reply and reused for later ones; onDestroy dismisses
     * it and drops the reference.
     */
    private LiBaoDialog liBaoDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mSession = Session.get(this);
        // Opened under the v2 BaseActivity's key, so both base classes share one preferences file,
        // which holds the "showlibao" mark.
        mSharedPrefs = getSharedPreferences(com.jx.market.ui.v2.BaseActivity.SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);
        // Subclasses hand their scroll target to the encoder right after super.onCreate.
        knobEventEncoder = KnobEventEncoderHelper.getEncoder(this);
        knobEventEncoder.onCreate();
        MobclickAgentUtil.onCreate(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        knobEventEncoder.onResume();
        MobclickAgentUtil.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        knobEventEncoder.onPause();
        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A dialog left showing after its activity is destroyed would leak its window, so it is
        // closed before the reference is dropped.
        if (liBaoDialog != null && liBaoDialog.isShowing()) {
            liBaoDialog.dismiss();
        }
        liBaoDialog = null;
        knobEventEncoder.onDestroy();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The encoder sees each key event first; its result is ignored, so normal dispatch still
        // runs and decides the return value.
        knobEventEncoder.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /**
     * Sets up the shared title bar (img_back, txt_title): the back button gets the visibility and
     * the click listener, the title gets the text. Layouts without the bar are left alone.
     */
    protected void initTilteBack(int visibility, String title, View.OnClickListener onBack) {
        View back = findViewById(R.id.img_back);
        if (back != null) {
            back.setVisibility(visibility);
            back.setOnClickListener(onBack);
        }
        TextView titleView = (TextView) findViewById(R.id.txt_title);
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    protected boolean isFwatch() {
        return AppInfoUtils.checkAppInstalled(this, "com.zmapp.watch") || AppInfoUtils.checkAppInstalled(this, "com.jx.launcher");
    }

    /**
     * The wallet app is not supported, as in the fragments' copies.
     */
    protected boolean isInstallWallet() {
        return false;
    }

    /**
     * Asks the server whether the user already owns the app. The listener gets status 1 with the
     * appid when it does; otherwise status 0 with the server message, or -1 with the error code
     * when the request fails.
     */
    protected void checkBuy(final String appid, final OnCheckClickListener listener) {
        MarketAPI.apiv2_checkBuy(getApplicationContext(), new ApiAsyncTask.ApiRequestListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void onSuccess(int requestCode, Object result) {
                if (listener == null) {
                    return;
                }
                // The cast expects the API to hand back a HashMap; a null reply counts as not
                // owned, with a null message.
                HashMap<String, Object> map = (HashMap<String, Object>) result;
                if (map == null) {
                    listener.onCheckCallBack(0, null);
                    return;
                }
                // The check-buy reply carries "activate"; a reply parsed as a buy reply has only
                // status and message, where status "0" means the app is paid for.
                boolean bought = "0".equals(map.get("status"))
                        && (!map.containsKey("activate") || Integer.valueOf(1).equals(map.get("activate")));
                // Examples: status "0" with activate 1 gives 1 and the appid; status "0" with
                // activate 0 gives 0 and the message; status "0" with no activate key gives 1.
                // activate must be an Integer, so a String "1" does not match.
                if (bought) {
                    listener.onCheckCallBack(1, appid);
                } else {
                    listener.onCheckCallBack(0, map.get("message"));
                }
            }

            @Override
            public void onError(int requestCode, int errorCode) {
                if (listener != null) {
                    // The error code reaches the listener boxed as an Integer in obj.
                    listener.onCheckCallBack(-1, errorCode);
                }
            }
        }, appid, getPackageName());
    }

    /**
     * Requests the pay URL of a gift pack; the callback gets the server's JSON (ret, url,
     * cpparam) or the failure text.
     */
    protected void buyLibao(int price, int cost, String name, String id, KalleCustomConfiguration.ObjectCallback callback) {
        // When the session's company has no gift pack, activeUrl stays null and buildPayUrl falls
        // back to the default service.
        LibaoDownload libaoDownload = MyApplication.getInstance().getLibaoDownload(Session.get(this).getJxCompany());
        String activeUrl = libaoDownload != null ? libaoDownload.getActiveurl() : null;
        KalleCustomConfiguration.getKalle(buildPayUrl(activeUrl, price, cost, name, id), callback);
    }

    private String buildPayUrl(String activeUrl, int price, int cost, String name, String id) {
        String payurl = activeUrl;
        if (TextUtils.isEmpty(payurl))
            payurl = DEFAULT_PAY_URL;
        // Values are appended raw, and the final Uri.encode escapes them together. For example,
        // price 600 and cost 500 give "?money=600&cost=500", and a space in a name becomes %20,
        // while ?, & and = stay so the query still splits into parameters.
        payurl += "?money=" + price + "&cost=" + cost + "&product=com.jx.market&productname=" + Session.get(this).getAppName() + "&prop=" + name + "&cpparam=" + id + "&cpname=" + Session.get(this).getJxCompany() + "&imei=" + Session.get(this).getIMEI() + "&model=" + Build.MODEL + "&imsi=" + DeviceUtil.getDeviceIMSI(this) + "&repeat=0" + "&uid=" + Session.get(this).getUid() + "&watchuid=" + MyApplication.getInstance().getWatch_uid() + "&sdkver=105";
        // The listed characters stay as they are, so the URL structure and existing %-escapes are
        // kept.
        return Uri.encode(payurl, "-![.:/,%?&=]");
    }

    /**
     * Source 1 follows the pack's home flag and the once-a-day limit; any other source follows its
     * click flag and has no daily limit.
     */
    protected void showLibaoDialog(final int source) {
        try {
            final LibaoDownload libaoDownload = MyApplication.getInstance().getLibaoDownload(Session.get(this).getJxCompany());
            if (libaoDownload == null) return;

            // With readtime 1, a source-1 request stops here if the mark was saved earlier today.
            if (source == 1 && isSameData("showlibao") && libaoDownload.getReadtime() == 1) {//今天已阅读
                return;
            }

            // Source 1 shows when home is 1; any other source shows only when click is 0.
            boolean showNow = source == 1 ? libaoDownload.getHome() == 1 : libaoDownload.getClick() == 0;

            // A pack priced 0 or less never requests a pay URL.
            if (libaoDownload.getPrice() > 0 && showNow) {
                String payurl = buildPayUrl(libaoDownload.getActiveurl(), libaoDownload.getPrice(), libaoDownload.getCost(), libaoDownload.getName(), libaoDownload.getId());
                KalleCustomConfiguration.getKalle(payurl, new KalleCustomConfiguration.ObjectCallback() {
                    @Override
                    public void onSuccess(String object) {
                        ZyLog.d("zt", "buyLibao onSuccess:" + object);
                        try {
                            JSONObject jsonObject = new JSONObject(object);
                            // getInt throws when "ret" is missing; the catch below swallows that,
                            // so nothing is shown.
                            int ret = jsonObject.getInt("ret");
                            if (ret == 0) {
                                final String url = jsonObject.optString("url");

                                // Category 1 asks first through the dialog; any other category
                                // goes straight to the pay screen.
                                if (libaoDownload.getCate() == 1) {
                                    // The reply arrives after the request completes, by which time
                                    // the screen may be closing, so no dialog is built or shown
                                    // for a finishing activity.
                                    if (liBaoDialog == null && !isFinishing()) {
                                        liBaoDialog = new LiBaoDialog(BaseActivity.this);
                                    }
                                    if (liBaoDialog != null) {
                                        liBaoDialog.setImageBg(libaoDownload.getPaybg());
                                        liBaoDialog.setListener(new LiBaoDialog.OnBtnListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int btnId) {
                                                // Only button 1 starts payment; other buttons leave
                                                // the flow here.
                                                if (btnId == 1) {
                                                    startPay(libaoDownload, url);
                                                }
                                            }
                                        });
                                        if (!isFinishing())
                                            liBaoDialog.show();
                                    }
                                } else {
                                    startPay(libaoDownload, url);
                                }

                                // The mark is saved only after a ret 0 reply, so a failed request
                                // lets the next source-1 call try again. It is saved even when a
                                // finishing activity showed nothing.
                                if (source == 1 && libaoDownload.getReadtime() == 1) {
                                    saveMsg("showlibao");
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailed(String string) {
                        ZyLog.d("zt", "buyLibao onFailed:" + string);
                        // The failure text is shown to the user as well as logged.
                        Utils.makeEventToast(BaseActivity.this, string, false);
                    }
                });

            }
        } catch (Exception e) {
            // Failures while reading the pack or building the URL are only logged; the screen
            // carries on without a pay flow.
            ZyLog.d("zt", "showLibaoDialog Exception:" + e.getMessage());
        }
    }

    /**
     * The extra keys match the ones PayActivityV2 reads: "title", "name" and "pay_url".
     */
    private void startPay(LibaoDownload libaoDownload, String url) {
        Intent intent = new Intent(this, PayActivityV2.class);
        Bundle bundle = new Bundle();
        bundle.putString("title", libaoDownload.getPaytitle());
        bundle.putString("name", libaoDownload.getPaydesc());
        bundle.putString("pay_url", url);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * True when the time stored under key (epoch ms) falls on today's date.
     */
    private boolean isSameData(String key) {
        try {
            Calendar last = Calendar.getInstance();
            // With no mark saved, the default "0" parses to epoch time, which is not today, so the
            // result is false and the pack may show. A non-numeric value throws and also ends as
            // false.
            last.setTime(new Date(Long.parseLong(mSharedPrefs.getString(key, "0"))));
            Calendar now = Calendar.getInstance();
            // Era and year are compared too, because the same day of the year a year apart would
            // otherwise count as today. Both calendars use the device's default time zone.
            return last.get(Calendar.ERA) == now.get(Calendar.ERA)
                    && last.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                    && last.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void saveMsg(String key) {
        if (mSharedPrefs != null) {
            // The mark is stored as a decimal string because isSameData parses it with
            // Long.parseLong. commit writes it before returning, so the next check already sees
            // it.
            mSharedPrefs.edit().putString(key, System.currentTimeMillis() + "").commit();
        }
    }

    /**
     * obj depends on status: the appid for 1, the server message or null for 0, and the Integer
     * error code for -1.
     */
    public interface OnCheckClickListener {
        void onCheckCallBack(int status, Object obj);
    }
}
