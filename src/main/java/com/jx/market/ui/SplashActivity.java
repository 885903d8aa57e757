/*
 * Gates app startup behind a privacy-policy agreement, a phone-state permission prompt, a bind
 * check and a self-update check, then runs an account step before opening the next screen. Control
 * moves through callbacks: the privacy SDK calls checkPermission, the permission callback calls
 * autoUpdate, and the update listener calls MarketAPI with this activity as the request listener.
 * onSuccess then chains from the type-16 reply to register or log in, then to initSplashBg.
 * mHandler is the single exit point: a VALID message starts AppAuthorizeActivity or
 * TabLayoutMainActivity and finishes the splash, while ERR shows a blocking registration-failure
 * dialog.
 */
package com.jx.market.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.UpdateConfig;
import com.jx.market.common.hipermission.HiPermission;
import com.jx.market.common.hipermission.PermissionCallback;
import com.jx.market.common.hipermission.PermissionItem;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.KalleCustomConfiguration;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.IOUtils;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLauncherConf;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.IosAlertDialog;
import com.jx.market.ui.newui.activity.TabLayoutMainActivity;
import com.jx.market.ui.v2.AppAuthorizeActivity;
import com.jx.market.ui.v2.AppAuthorizeCheckActivity;
import com.jx.market.ui.v2.util.MacUtils;
import com.jx.market.ui.v2.util.NetworkType;
import com.dalvidor.update.UpdateHelper;
import com.dalvidor.update.listener.ForceListener;
import com.dalvidor.update.listener.UpdateListener;
import com.dalvidor.update.type.UpdateType;
import com.umeng.analytics.MobclickAgent;
import com.ixmelia.privacypolicysdk.PrivacyPolicyCallback;
import com.ixmelia.privacypolicysdk.PrivacyPolicySDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SplashActivity extends Activity implements ApiAsyncTask.ApiRequestListener {
    /**
     * Uses the simple name of the listener interface, not of this class, so log lines from
     * autoUpdate carry that interface name.
     */
    private final String TAG = ApiAsyncTask.ApiRequestListener.class.getSimpleName();

    /**
     * Message codes for mHandler: VALID opens the next screen, LOAD runs preload and ERR shows the
     * registration-failure dialog. VALID and LOAD are also reused as plain values assigned to
     * mPreloadResult.
     */
    private static final int VALID = 1;
    private static final int LOAD = 2;
    private static final int ERR = 3;
    /**
     * Reset, incremented on each API callback, and set to VALID or LOAD along the way. Within this
     * class it is only printed when VALID is handled, so it does not decide which screen opens.
     */
    private int mPreloadResult;
    /**
     * Holds the product list from handleHomeRecommend under "extra.home.data.bottom", or null when
     * the last list was empty.
     */
    private HashMap<String, Object> mContent;
    /**
     * preload subtracts 200 from this, so its offline delay is 800 ms.
     */
    private final int DELAY_MILLIS = 1000;
    private long mStartTime;

    /**
     * Routing key from the launch extra "method": "app_authorize" opens AppAuthorizeActivity,
     * anything else, including null when the extra is missing, opens the main screen.
     */
    private String method = "";



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate and before any content is set.
        // API 20 and up get swipe-to-dismiss; older versions only drop the title bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            getWindow().requestFeature(Window.FEATURE_SWIPE_TO_DISMISS);
        } else {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        }
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getIntent().getExtras() != null) {
            method = getIntent().getExtras().getString("method");
        }
        mStartTime = System.currentTimeMillis();
        MyApplication.getInstance().addActivity(this);
        // Nothing else proceeds until the user answers the privacy prompt. Both callbacks go
        // through runOnUiThread so the permission dialog and finish run on the main thread
        // whichever thread the SDK calls from.
        PrivacyPolicySDK.getInstance().init(this, "", new PrivacyPolicyCallback() {
            @Override
            public void onAgreed() {
                runOnUiThread(() -> checkPermission());
            }

            @Override
            public void onDisAgreed() {
                runOnUiThread(() -> finish());
            }
        });
        ZyLog.d("jx", " App init getMacAddress:" + MacUtils.getMacAddress(getApplicationContext()));
        // This only warns; startup continues and later network calls fall through to onError or
        // the offline branch of preload.
        if (!NetworkType.isConnectTONetWork(this)) {
            Utils.makeEventToast(this, getString(R.string.no_valid_network), false);
        }
    }

    /**
     * Fetches a comma-separated word list for the current uid and stores it in MyApplication; for
     * example "a,b,c" becomes [a, b, c]. An empty result or a failure leaves the stored words
     * unchanged.
     */
    private void getAppConfig() {
        KalleCustomConfiguration.getKalle("http://appmarket.example:11001/market/game/getconfig?id=134&uid="
                + Session.get(getApplicationContext()).getUid(), new KalleCustomConfiguration.ObjectCallback() {
            @Override
            public void onSuccess(String result) {
                Log.d("aeee", result + "");

                if (!TextUtils.isEmpty(result)) {
                    String[] split = result.split(",");
                    if (split != null && split.length > 0) {
                        List<String> strings = Arrays.asList(split);
                        MyApplication.getInstance().setWords(strings);

                    }

                }

            }

            @Override
            public void onFailed(String message) {

            }
        });
    }

    /**
     * Requests READ_PHONE_STATE only. onClose and onFinish take the same route, so a denial does
     * not stop startup: a bound device continues to autoUpdate, any other device is sent to
     * AppAuthorizeCheckActivity and the splash closes.
     */
    private void checkPermission() {
        ZyLog.i("无网卡住", "进入权限检测");
        List<PermissionItem> permissonItems = new ArrayList<PermissionItem>();
        permissonItems.add(new PermissionItem(Manifest.permission.READ_PHONE_STATE, "手机状态", R.drawable.permission_ic_phone));
        HiPermission.create(getApplicationContext())
                .animStyle(R.style.PermissionAnimFade)
                .permissions(permissonItems)
                .checkMutiPermission(new PermissionCallback() {
                    @Override
                    public void onClose() {
                        Utils.D("onClose");
                        if (ZyLauncherConf.checkBind(SplashActivity.this)) {
                            autoUpdate();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, AppAuthorizeCheckActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }


                    @Override
                    public void onFinish() {
                        Utils.D("onFinish");
                        // Zeroes the counter before the update and account chain starts adding to
                        // it.
                        mPreloadResult = 0;
                        if (ZyLauncherConf.checkBind(SplashActivity.this)) {
                            autoUpdate();
                        } else {
                            Intent intent = new Intent(SplashActivity.this, AppAuthorizeCheckActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    }

                    @Override
                    public void onDeny(String permission, int position) {
                        Utils.D("onDeny");
                    }

                    @Override
                    public void onGuarantee(String permission, int position) {
                        Utils.D("onGuarantee");
                    }
                });

    }


    /**
     * UpdateConfig.initPost runs before check so the helper is configured first. No update, a
     * cancel with goapp false or an install error with goapp false all call apiv2_getMoney, whose
     * reply lands in onSuccess. With goapp true the splash just finishes.
     */
    private void autoUpdate() {
        UpdateConfig.initPost(this);
        UpdateHelper.getInstance().setUpdateType(UpdateType.autoupdate).setForceListener(new ForceListener() {
            @Override
            public void onUserCancel(boolean goapp) {
                if (goapp) {
                    ZyLog.d(TAG, "autoUpdate > finish");
                    finish();
                } else {
                    ZyLog.d(TAG, "autoUpdate > finish 222");
                    MarketAPI.apiv2_getMoney(getApplicationContext(), SplashActivity.this);
                }

            }
        }).setUpdateListener(new UpdateListener() {
            @Override
            public void noUpdate() {
                ZyLog.d(TAG, "autoUpdate > noupdate SDK_INT=" + Build.VERSION.SDK_INT);
                MarketAPI.apiv2_getMoney(getApplicationContext(), SplashActivity.this);
            }

            @Override
            public void onCheckError(int code, String errorMsg) {
                ZyLog.d(TAG, "autoUpdate > onCheckError");
                Utils.makeEventToast(SplashActivity.this, errorMsg, false);
                // A failed update check skips the account step entirely: initSplashBg posts VALID,
                // so the next screen opens without register or login.
                mPreloadResult = LOAD;
                initSplashBg();
            }

            @Override
            public void onUserCancel() {
                super.onUserCancel();
                ZyLog.d(TAG, "autoUpdate > onUserCancel");
            }

            @Override
            public void onUserCancelDowning() {
                super.onUserCancelDowning();
                ZyLog.d(TAG, "autoUpdate > onUserCancelDowning");
            }

            @Override
            public void onUserCancelInstall() {
                super.onUserCancelInstall();
                ZyLog.d(TAG, "autoUpdate > onUserCancelInstall");
            }

            @Override
            public void onInstallError(boolean goapp) {
                super.onInstallError(goapp);
                ZyLog.d(TAG, "autoUpdate > onInstallError");
                if (goapp) {
                    finish();
                } else {
                    MarketAPI.apiv2_getMoney(getApplicationContext(), SplashActivity.this);
                }
            }
        }).check(this);

    }


    /**
     * Drops pending messages, including the delayed VALID from preload, so nothing tries to start
     * a screen after this activity is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mHandler != null) {
            mHandler.removeMessages(VALID);
            mHandler.removeMessages(LOAD);
            mHandler.removeMessages(ERR);
        }
    }

    /**
     * 创建jx/market目录
     */
    private void createDownLoadPath() {
        // Builds <external storage>/jx and then jx/market; the parent is created first so the
        // nested folder has somewhere to go.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx";
        String market = path + File.separator + "market";
        IOUtils.createFolder(path);
        IOUtils.createFolder(market);
    }

    /**
     * Caches screen size and installed apps in Session before leaving. Online, VALID is sent at
     * once; offline, mPreloadResult becomes LOAD and VALID follows after 800 ms.
     */
    private void preload() {
        ZyLog.i("搜索应用", "preload");
        createDownLoadPath();
        Session.get(getApplicationContext()).setScreenSize(SplashActivity.this);
        Session.get(getApplicationContext()).getInstalledApps();
        if (Utils.isNetworkAvailable(getApplicationContext())) {
            mHandler.sendEmptyMessage(VALID);
        } else {
            mPreloadResult = LOAD;
            mHandler.sendEmptyMessageDelayed(VALID, DELAY_MILLIS - 200);
        }
    }

    /**
     * Initialises analytics and resets the splash time to 0. It starts the config fetch
     * asynchronously and posts VALID without waiting, so the word list may arrive after the next
     * screen is already showing.
     */
    private void initSplashBg() {
        ZyLog.i("搜索应用", "进入initSplashBg");
        MobclickAgentUtil.init(SplashActivity.this);
        MobclickAgentUtil.setScenarioType(SplashActivity.this);
        Session.get(getApplicationContext()).setSplashTime(0L);
        getAppConfig();
        mHandler.sendEmptyMessage(VALID);

    }

    @SuppressWarnings("unchecked")
    @Override
    public void onSuccess(int requestType, Object result) {
        // Replies that arrive after the splash started finishing are ignored, so they cannot post
        // messages or open dialogs on a dead activity.
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mPreloadResult++;
        if (requestType == MarketAPI.ACTION_GET_PRODUCT_LIST) {
            handleHomeRecommend((HashMap<String, Object>) result);
            mHandler.sendEmptyMessage(VALID);

        } else if (requestType == MarketAPI.ACTION_REGISTER || requestType == MarketAPI.ACTION_LOG_IN) {
            ZyLog.i("搜索应用", "注册或者登录返回");
            ZyLog.i("搜索应用", "method=" + requestType);
            String uid = Session.get(getApplicationContext()).getUid();
            String serverUid = (String) result;

            // A missing uid or "0" from the server counts as a failed registration and triggers
            // the ERR dialog.
            if (serverUid == null || serverUid.equals("0")) {
                mHandler.sendEmptyMessage(ERR);
            } else {
                // If the stored uid matches the server's it is kept; otherwise the server value
                // replaces it. Either way analytics signs in with the uid that ends up stored.
                if (uid != null && uid.equals(serverUid)) {
                    Session.get(getApplicationContext()).setUid(uid);
                    MobclickAgent.onProfileSignIn(uid);
                } else {
                    Session.get(getApplicationContext()).setUid(serverUid);
                    MobclickAgent.onProfileSignIn(serverUid);
                }
                initSplashBg();

            }


        } else if (requestType == 16) {
            HashMap<String, Object> map = (HashMap<String, Object>) result;
            // With a null map the defaults apply: status "0", watch id 0 and an empty message. A
            // bound device then gets the cannot-register dialog, and any other device continues
            // with watch id 0.
            String status = "0";
            int int1 = 0;
            String m = "";
            if (map != null) {
                status = (String) map.get("status");
                int1 = (int) map.get("watch_userid");

                m = (String) map.get("message");
                String chargeurl = (String) map.get("chargeurl");
                if (!TextUtils.isEmpty(chargeurl)) {
                    MyApplication.getInstance().setChargeUrl(chargeurl);
                }

            }
            // Any status other than "0" blocks startup with a non-cancelable dialog showing the
            // server message; its button closes the splash.
            if (!status.equals("0")) {
                if (isFinishing()) {
                    return;
                }
                IosAlertDialog alent = new IosAlertDialog(this).builder();
                alent.setCancelable(false);
                alent.setTitle(getString(R.string.kindly_reminder));
                alent.setMsg(m).setPositiveButton(getString(R.string.i_knnow), new View.OnClickListener() {
                    public void onClick(View v) {
                        finish();
                    }
                }).show();
            } else {
                // A bound device with watch id 0 gets a dialog titled with its IMEI and cannot
                // continue.
                if (int1 == 0 && isFwatch()) {
                    if (isFinishing()) {
                        return;
                    }
                    IosAlertDialog alent = new IosAlertDialog(this).builder();
                    alent.setCancelable(false);
                    alent.setTitle("设备无法注册 \n" + Session.get(getApplicationContext()).getIMEI());
                    alent.setMsg(m).setPositiveButton("我知道了", new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
                } else {
                    // The watch id is stored in both Session and MyApplication before the account
                    // call. With no stored uid the device registers, otherwise it logs in. Both
                    // replies return to the ACTION_REGISTER/ACTION_LOG_IN branch above.
                    Session.get(getApplicationContext()).setWatchUid(int1);
                    MyApplication.getInstance().setWatch_uid(int1);
                    Log.d("zt", "setWatchUid:" + int1);

                    if (TextUtils.isEmpty(Session.get(getApplicationContext()).getUid())) {
                        mPreloadResult = VALID;
                        MarketAPI.register(getApplicationContext(), this);
                    } else {
                        mPreloadResult = VALID;
                        MarketAPI.logIn(getApplicationContext(), this);
                    }
                }

            }
        }

    }

    private void setSplashBitmap(Bitmap bmp) {


    }

    /**
     * Any failed request still posts VALID, so an error moves on to the next screen instead of
     * leaving the splash stuck.
     */
    @Override
    public void onError(int requestType, int what) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        mPreloadResult++;
        mHandler.sendEmptyMessage(VALID);
    }

    @SuppressWarnings("unchecked")
    private void handleHomeRecommend(HashMap<String, Object> result) {
        ArrayList<HashMap<String, Object>> recommendDatas = (ArrayList<HashMap<String, Object>>) result
                .get("product_list");
        if (recommendDatas != null && recommendDatas.size() > 0) {
            if (null == mContent) {
                mContent = new HashMap<String, Object>();
            }
            mContent.put("extra.home.data.bottom", recommendDatas);

        } else {
            if (null != mContent) {
                mContent = null;
            }
        }

    }

    /**
     * Created without an explicit Looper, so it uses the thread that constructs the activity.
     * Every branch rechecks isFinishing because messages can be delivered after finish was
     * requested.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            switch (msg.what) {
                case VALID:
                    ZyLog.i("搜索应用", "method=" + method);
                    ZyLog.i("搜索应用", "mPreloadResult=" + mPreloadResult);

                    if (isFinishing()) {
                        return;
                    }
                    Intent it;
                    // Either screen gets this intent's data URI (AppAuthorizeActivity reads the
                    // caller's request from it).
                    if ("app_authorize".equals(method)) {
                        ZyLog.i("搜索应用", "startActivity AppAuthorizeActivity");
                        it = new Intent(SplashActivity.this, AppAuthorizeActivity.class);
                    } else {
                        ZyLog.i("搜索应用", "startActivity MainActivity");
                        it = new Intent(SplashActivity.this, TabLayoutMainActivity.class);
                    }
                    it.setData(getIntent().getData());
                    startActivity(it);
                    // Finishing here keeps Back from returning to the splash.
                    finish();
                    return;
                case LOAD:
                    ZyLog.i("搜索应用", "isFinishing=" + isFinishing());
                    if (isFinishing()) {
                        return;
                    }
                    preload();

                    return;
                case ERR:
                    if (isFinishing()) {
                        return;
                    }
                    // The dialog cannot be dismissed except by its button, which closes the
                    // splash; the registration failure is also reported to analytics.
                    IosAlertDialog alent = new IosAlertDialog(SplashActivity.this).builder();
                    alent.setCancelable(false);
                    alent.setTitle(getString(R.string.kindly_reminder));
                    alent.setMsg(getString(R.string.reg_err)).setPositiveButton(getString(R.string.i_knnow), new View.OnClickListener() {
                        public void onClick(View v) {
                            finish();
                        }
                    }).show();
                    MobclickAgentUtil.onEventError(SplashActivity.this, "用户注册失败");


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Same bind check that checkPermission uses to choose between autoUpdate and the
     * authorize-check screen.
     */
    private boolean isFwatch() {
        return ZyLauncherConf.checkBind(this);
    }

}
