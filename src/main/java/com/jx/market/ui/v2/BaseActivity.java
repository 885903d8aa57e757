/*
 * Base class for the app's screens. onCreate makes the window full screen, opens the shared
 * preferences file, inflates the subclass layout and creates the LiBaoDialog. It then calls
 * initView, initData and initListener in that order, and lifecycle calls are forwarded to
 * MobclickAgentUtil. Subclasses also get a once-per-day check built on a stored timestamp, a JSON
 * message broadcast, and showLibaoDialog, which fetches a payment URL and then shows either the
 * dialog or PayActivityV2.
 */
package com.jx.market.ui.v2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.entity.LibaoDownload;
import com.jx.market.common.net.KalleCustomConfiguration;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.AppInfoUtils;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.PayActivityV2;
import com.jx.market.ui.v2.view.LiBaoDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import me.imid.swipebacklayout.lib.app.SwipeBackActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseActivity extends SwipeBackActivity implements View.OnTouchListener {

    /**
     * Name of the private preferences file behind mSharedPrefs; isSameData and saveMsg keep their
     * timestamps in it.
     */
    public static final String SHARED_PREFERENCES_KEY = "com.jx.market.prefs";

    protected final String TAG = getClass().getSimpleName();

    protected BaseActivity act;
    protected SharedPreferences mSharedPrefs;

    protected static final String USER_PRIVACY_STATUS = "main.user_privacy_main";
    protected static final String USER_YINDAO_STATUS = "main.user_yindao";
    protected static final String USER_DOWNLOAD_STATUS = "main.user_download";
    protected static final String user_expire_seconds = "user_expire_seconds";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        act = this;
        // Opened before the init hooks run, so subclasses may read preferences in initView or
        // initData.
        mSharedPrefs = getSharedPreferences(SHARED_PREFERENCES_KEY, Context.MODE_PRIVATE);

        //使用getLayoutID()返回的布局文件ID，初始化布局文件内容
        setContentView(getLayoutID());

        // Created before the hooks, so a showLibaoDialog call made from initData finds the dialog
        // ready.
        if(liBaoDialog==null){
            liBaoDialog = new LiBaoDialog(this);
        }
        initView();//初始化View
        initData();//初始化数据
        initListener();//初始化事件
        Log.d("jx", "KnobEventEncoder init end");

        MobclickAgentUtil.onCreate(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d("jx", "KnobEventEncoder onPause end");
        MobclickAgentUtil.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d("jx", "KnobEventEncoder onResume end");
        MobclickAgentUtil.onResume(this);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A showing dialog is dismissed so that its window does not outlive the activity; a dialog
        // that is not showing stays referenced.
        if(liBaoDialog != null && liBaoDialog.isShowing()){
            liBaoDialog.dismiss();
            liBaoDialog = null;
        }

    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d("jx", "KnobEventEncoder dispatchKeyEvent end Code=" + event.getKeyCode());
        return super.dispatchKeyEvent(event);
    }

    /**
     * 返回当前界面的布局文件ID
     */
    protected abstract int getLayoutID();

    /**
     * 初始化View
     */
    protected abstract void initView();

    /**
     * 初始化事件
     */
    protected abstract void initListener();

    /**
     * 初始化数据
     */
    protected abstract void initData();

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * 调用findViewById，省去类型转换
     */
    protected <E> E f(int id) {
        return (E) findViewById(id);
    }

    protected boolean isFwatch() {
        return AppInfoUtils.checkAppInstalled(act, "com.zmapp.watch") || AppInfoUtils.checkAppInstalled(act,"com.jx.launcher");
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Tells whether the timestamp stored under key falls on today's calendar day. A missing key
     * reads as "0", the epoch, so the first check returns false. A value that is not a number ends
     * in the catch and also returns false.
     */
    protected boolean isSameData(String key) {
        String lastData = mSharedPrefs.getString(key, "0");
        String nowMillis = System.currentTimeMillis()+"";
        try {
            Calendar mycalendar = Calendar.getInstance();
            Calendar nowcalendar = Calendar.getInstance();

            //将毫秒时间转换成 yyyyMMdd格式时间
            SimpleDateFormat mycalendarFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            SimpleDateFormat nowcalendarFormat = new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss");
            Long mycalendarLong = new Long(lastData);
            Long nowcalendarLong = new Long(nowMillis);
            // The format and parse round trip only drops milliseconds, so the calendars below hold
            // the stored and current instants in the default time zone.
            String mycalendarStr = mycalendarFormat.format(mycalendarLong);
            String nowcalendarStr = nowcalendarFormat.format(nowcalendarLong);
            Date date = mycalendarFormat.parse(mycalendarStr);
            Date endDate = nowcalendarFormat.parse(nowcalendarStr);
            mycalendar.setTime(date);
            nowcalendar.setTime(endDate);
            return isSameDay(mycalendar, nowcalendar);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Same era, year and day of year means the same day. The last hour of one year and the first
     * hour of the next differ in year, so the result is false even though they are close together.
     */
    protected boolean isSameDay(Calendar calDateA, Calendar calDateB) {
        return calDateA != null && calDateB != null &&
                calDateA.get(Calendar.ERA) == calDateB.get(Calendar.ERA) &&
                calDateA.get(Calendar.YEAR) == calDateB.get(Calendar.YEAR) &&
                calDateA.get(Calendar.DAY_OF_YEAR) == calDateB.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Saves the current time in milliseconds as a string, the form isSameData parses back. commit
     * writes synchronously.
     */
    protected void saveMsg(String key) {
        if (mSharedPrefs != null) {
            SharedPreferences.Editor ed = mSharedPrefs.edit();
            String msg = System.currentTimeMillis()+"";
            ed.putString(key, msg);
            ed.commit();
        }
    }

    /**
     * Wraps msgVal in a one-element JSON array with type, priority, a timestamp in seconds,
     * package and app name. It broadcasts that array as the small.msg extra of an intent that
     * names only an action.
     */
    protected void sendNotifyMessage(String msgVal){
        JSONArray jsonarray = new JSONArray();
        JSONObject jsonObject = new JSONObject();
        try{
            jsonObject.put("msgName", "");
            jsonObject.put("msgType", 0x11);
            jsonObject.put("msgPriority", 1);
            jsonObject.put("msgVal", msgVal);
            // Dividing milliseconds by 1000 gives whole seconds, e.g. 1700000000123 becomes
            // "1700000000".
            jsonObject.put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
            jsonObject.put("packageName", getPackageName());
            jsonObject.put("appName", getString(R.string.app_name));
            ZyLog.d("zt", "jsonObject:"+jsonObject.toString());
            jsonarray.put(jsonObject);
        }catch (JSONException e){
            e.printStackTrace();
        }
        String smallmsg = jsonarray.toString();

        Intent intent = new Intent("com.jx.launcher.msg.aeeservice.action");
        intent.putExtra("small.msg", smallmsg);
        sendBroadcast(intent);
    }


    /**
     * Created in onCreate, filled and shown by showLibaoDialog, and dismissed and cleared in
     * onDestroy while it is showing.
     */
    private LiBaoDialog liBaoDialog = null;
    /**
     * Source 1 checks the home flag and the once-a-day limit; any other source checks that the
     * click flag is 0. Only a libao priced above 0 goes on to request a payment URL built from
     * session and device values.
     */
    protected void showLibaoDialog(int source){
        try{
            com.jx.market.common.entity.Libao libao = MyApplication.getInstance().getLibao();

            final LibaoDownload libaoDownload = MyApplication.getInstance().getLibaoDownload(Session.get(act).getJxCompany());
            if(libaoDownload==null)return;

            // When readtime is 1, source 1 shows at most once per calendar day: once saveMsg has
            // recorded today, this check skips the call.
            if(source==1&&isSameData("showlibao")&&libaoDownload.getReadtime()==1){//今天已阅读
                return;
            }

            // Example: source 1 with home 1 shows. Source 2 with click 0 shows, but with click 1
            // it does not.
            boolean showNow = source==1?libaoDownload.getHome()==1:libaoDownload.getClick()==0;

            if(libaoDownload != null && libaoDownload.getPrice()>0 && showNow){
                String payurl = libaoDownload.getActiveurl();
                if(TextUtils.isEmpty(payurl))
                    payurl = "http://appmarket.example/market/game/getpayurl";
                // Values are appended raw; the encode call below escapes the finished URL in one
                // pass.
                payurl +=  "?money="+libaoDownload.getPrice()+"&cost="+libaoDownload.getCost()+"&product=com.jx.market&productname="+Session.get(act).getAppName()+"&prop="+libaoDownload.getName()+"&cpparam="+libaoDownload.getId()+"&cpname="+Session.get(act).getJxCompany()+"&imei="+Session.get(act).getIMEI()+"&model="+Build.MODEL+"&imsi="+DeviceUtil.getDeviceIMSI(act)+"&repeat=0"+"&uid="+Session.get(act).getUid()+"&watchuid="+MyApplication.getInstance().getWatch_uid()+"&sdkver=105";
                // Characters in the allowed set, such as ':', '/', '?', '&', '=' and '%', are kept
                // so that the URL and query structure survive. Spaces and non-ASCII text, for
                // instance in the app name, are percent-encoded.
                payurl = Uri.encode(payurl,"-![.:/,%?&=]");
                KalleCustomConfiguration.getKalle(payurl, new KalleCustomConfiguration.ObjectCallback() {
                    @Override
                    public void onSuccess(String object) {
                        ZyLog.d("zt", "buyLibao onSuccess:" + object);
                        try {
                            JSONObject jsonObject = new JSONObject(object);
                            int ret = jsonObject.getInt("ret");
                            if (ret == 0) {
                                final String url = jsonObject.optString("url");

                                // cate 1 shows the dialog with the pay background first, and only
                                // its button 1 opens payment. Any other cate opens PayActivityV2
                                // straight away with the same title, description and URL.
                                if(libaoDownload.getCate()==1){
                                    if (liBaoDialog != null) {
                                        liBaoDialog.setImageBg(libaoDownload.getPaybg());
                                        liBaoDialog.setListener(new LiBaoDialog.OnBtnListener() {
                                            @Override
                                            public void onClick(Dialog dialog, int btnId) {
                                                if (btnId == 1) {
                                                    Intent intent2 = new Intent(act, PayActivityV2.class);
                                                    Bundle bundle2 = new Bundle();
                                                    bundle2.putString("title", libaoDownload.getPaytitle());
                                                    bundle2.putString("name", libaoDownload.getPaydesc());
                                                    bundle2.putString("pay_url", url);
                                                    intent2.putExtras(bundle2);
                                                    act.startActivity(intent2);
                                                }
                                            }
                                        });
                                        // The reply may come after the screen began finishing.
                                        // Showing a dialog on a finishing activity can fail, so it
                                        // is skipped.
                                        if(!isFinishing())
                                            liBaoDialog.show();
                                    }
                                }else {
                                    Intent intent = new Intent(act, PayActivityV2.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("title", libaoDownload.getPaytitle());
                                    bundle.putString("name", libaoDownload.getPaydesc());
                                    bundle.putString("pay_url", url);
                                    intent.putExtras(bundle);
                                    act.startActivity(intent);
                                }

                                // Saving only after a successful fetch means a failed request does
                                // not use up the day's single showing.
                                if(source==1&&libaoDownload.getReadtime()==1){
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
                        Utils.makeEventToast(act, string, false);
                    }
                });

            }
        }catch (Exception e){
            // Errors in the setup, such as the session or libao lookups, are logged here. The
            // callbacks run later and are outside this catch.
            ZyLog.d("zt","showLibaoDialog Exception:"+e.getMessage());
        }
    }

}
