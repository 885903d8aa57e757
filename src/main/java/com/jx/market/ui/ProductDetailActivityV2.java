/*
 * Shows one app's detail page and drives its download, install, update and launch through one
 * circular progress control. onCreate reads a product map from the intent, registers two receivers
 * and requests the full detail; the detail arrives in onSuccess, and initData then fills the page,
 * builds the DownloadInfo and restores the control's state from the download database. A click
 * goes through onDownloadBtnDown2, which either launches the installed app or runs a phone-binding
 * check whose result calls onDownLoadAction; that method starts, buys, pauses, resumes or installs
 * according to the control's state. Progress and package broadcasts update the same control, and
 * CircleProgressBar.UPDATE_NEED is a static flag shared with that class, reset on every onCreate.
 */
package com.jx.market.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.app.views.CircleProgressBar;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.ImageAdapter;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.common.widget.CustomSnapHelper;
import com.jx.market.common.widget.RecyclerViewClickListener;
import com.jx.market.ui.v2.V2AccountActivity;
import com.jx.market.ui.v2.V2ScreenshotActivity;
import com.jx.market.ui.v2.V2WeixinOpenActivity;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.v2.util.V2Utils;
import com.mibeto.download.DownloadHelper;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductDetailActivityV2 extends BaseActivity implements ApiAsyncTask.ApiRequestListener {
    private static final String DOWNLOAD_ACTION = "download_helper_download_action";
    /**
     * True once the product's package is found installed or an install broadcast for it arrives;
     * onDownloadBtnDown2 reads it to choose launching over downloading.
     */
    Boolean mInstalled = false;
    private Context mContext;
    /**
     * Full detail map from the server, set in initData; it stays null until that response arrives,
     * and every handler that reads it runs after that point or checks for null first.
     */
    private HashMap<String, Object> mProduct;
    private ImageAdapter imageAdapter;
    CircleProgressBar mCircleProgresssBar;
    private DownloadHelper mDownloadHelper;
    /**
     * Built once in initDownInfo from the detail map; its id is the key that matches progress
     * broadcasts and database rows to this page.
     */
    DownloadInfo mDownloadInfo;
    private ArrayList<FileInfo> fileInfoList;
    /**
     * Latest download record for this app, taken first from the database in initData and then from
     * each progress broadcast.
     */
    private FileInfo mFileInfo;
    private DbHolder mDbHolder;
    final int LOAD = 1;
    private LayoutInflater mLayoutInflater;
    private Dialog dialog;
    private View view_download;
    /**
     * Loading dialog shown while the binding check runs; created lazily once and dismissed in
     * onSuccess or onError.
     */
    private LoadingDailog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        this.mContext = this;
        ZyLog.i("换断网下载", "下载开始");

        //获取下载辅助器单例对象
        mDownloadHelper = DownloadHelper.getInstance();
        //把上下文传给DB辅助器单例进行初始化
        mDbHolder = DbHolder.getInstance(this);
        fileInfoList = new ArrayList<>();
        mLayoutInflater = LayoutInflater.from(this);

        // The flag is static, so a value left by an earlier detail screen would otherwise send the
        // first click into the download path.
        CircleProgressBar.UPDATE_NEED = false;


        // The intent's map only needs appid, packagename and name; the rest of the page waits for
        // the server detail requested below.
        HashMap<String, Object> product = (HashMap) this.getIntent().getSerializableExtra("extra.product.detail");
        if (product == null) {
            finish();
            return;
        }
        //动态广播注监听应用的安装和卸载
        IntentFilter installFilter = new IntentFilter();
        installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        installFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        installFilter.addDataScheme("package");
        // The filter uses the "package" data scheme because package broadcasts carry the package
        // name as a package: URI, and without that scheme they would not match.
        registerReceiver(mInstallReceiver, installFilter);

        //动态广播注册监听下载操作
        IntentFilter differentFilter = new IntentFilter();
        differentFilter.addAction(DOWNLOAD_ACTION);
        differentFilter.addAction(INSTALL_FAIL__ACTION);
        // Download progress and install-failure broadcasts share one receiver; both are told apart
        // by action in mDifferentReceiver.
        registerReceiver(mDifferentReceiver, differentFilter);//注册监听

        //init head
        initTilteBack(0, getResources().getString(R.string.app_detail), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The result comes back asynchronously through onSuccess with
        // MarketAPI.ACTION_GET_PRODUCT_DETAIL, where initData builds the page.
        MarketAPI.getProductDetail(this, this, (String) product.get("appid"));

        //将当前activity放进集合便于退出时全部结束
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventDetail(this, (String) product.get("packagename"), (String) product.get("name"));

    }

    //检测安装情况的方法，进页面时初始化ui
    private void checkInstalled() {
        // Without a loaded detail map the product counts as not installed, so the control falls
        // into the download state below.
        boolean isAvilible = mProduct != null ? AppItem.isAvilible(this, (String) mProduct.get("packagename")) : false;
        ZyLog.i("换断网下载", "isAvilible=" + isAvilible);
        if (isAvilible == true) {
            mInstalled = true;
            // The update table is keyed by an unshown key; each value's pid is compared with this
            // product's appid.
            HashMap<String, UpgradeInfo> updateList = DBUtils.queryUpdateProduct(context);
            //判断是否能升级，设置状态
            ZyLog.i("换断网下载", "updateList=" + updateList);
            for (String key : updateList.keySet()) {
                ZyLog.i("换断网下载", "updateList.get(key).pid=" + updateList.get(key).pid);
                ZyLog.i("换断网下载", "mProduct.get(Constants.KEY_PRODUCT_ID)=" + mProduct.get("appid"));
                // Both ids are parsed as integers, so "0012" and "12" match; a non-numeric pid or
                // appid throws NumberFormatException.
                if (Integer.parseInt(updateList.get(key).pid) == Integer.parseInt((String) mProduct.get("appid"))) {
                    //是否能升级，需要升级img设置
                    mCircleProgresssBar.setUpdateBitmap(R.drawable.icon_download_update);
                    CircleProgressBar.UPDATE_NEED = true;
                    break;
                }
            }
            // Reached with the flag still false only when no update record matched, so an
            // installed app with no update gets the open image and state 4.
            if (CircleProgressBar.UPDATE_NEED == false) {
                //不能升级，就是启动img设置
                mCircleProgresssBar.setFinishBitmap(R.drawable.icon_download_finish);
                ZyLog.i("换断网下载", "下载完成图片换成打开");
                mCircleProgresssBar.setProgress(0);
                mCircleProgresssBar.setStatue(4);
                CircleProgressBar.UPDATE_NEED = false;
            }
        } else {
            // State 0 is the state onDownLoadAction treats as "start a new download or purchase".
            mCircleProgresssBar.setStatue(0);
            mCircleProgresssBar.setProgress(0);
            CircleProgressBar.UPDATE_NEED = false;
        }
    }


    public static final String INSTALL_FAIL__ACTION = "install_fail_action";  //安装包异常时的广播

    //广播接收器
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ZyLog.i("换断网下载", "进入mInstallReceiver");
            // Broadcasts can still arrive while the activity is closing; returning early keeps
            // them from touching views being torn down.
            if (ProductDetailActivityV2.this.isFinishing() || ProductDetailActivityV2.this.isDestroyed()) {
                return;
            }
            String action = intent.getAction();
            // For a URI such as package:a.b.c this gives a.b.c; PACKAGE_CHANGED is registered but
            // matches neither branch, so it is ignored.
            String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {//应用安装
                onInstallAppWithPackageName(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {//应用卸载
                onRemovedAppWithPackageName(packageName);
            }
        }
    };

    //下载进度和安装异常的广播接收器
    private BroadcastReceiver mDifferentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ProductDetailActivityV2.this.isFinishing() || ProductDetailActivityV2.this.isDestroyed()) {
                return;
            }
            String action = intent.getAction();
            ZyLog.i("换断网下载", "mDifferentReceiver action=" + action);
            // The download helper sends its progress under DOWNLOAD_ACTION, the same action string
            // passed to every addTask and pauseTask call here.
            if (DOWNLOAD_ACTION.equals(action)) {
                try {
                    //ProductDetailActivityV2这个类就是由FileInfo传递的id接收下载进度信息的，FileInfo.getId()=DownloadInfo.id
                    if (mDownloadInfo != null) {
                        // The FileInfo is stored in the extras under the download id as text, so
                        // for id 123 the key is "123"; other apps' progress is absent from this
                        // lookup.
                        mFileInfo = intent
                                .getParcelableExtra(Long.toString(mDownloadInfo.id));
                    }
                    if (mFileInfo != null) {
                        ZyLog.i("换断网下载", "mFileInfo =" + mFileInfo.toString());
                    }
                    if (mDownloadInfo != null) {
                        ZyLog.i("换断网下载", "mDownloadInfo " + mDownloadInfo.toString());
                    }
                    //当前显示的是否是要下载的应用的id。就是点击后显示的详情页的信息
                    if (mFileInfo != null && mDownloadInfo != null
                            && mFileInfo.getId().equals(Integer.toString((int) mDownloadInfo.id))) {
                        ZyLog.i("换断网下载", "进入handleDownloadInfo");
                        handleDownloadInfo(mFileInfo);
                        ZyLog.i("换断网下载", "退出handleDownloadInfo");
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            } else if (INSTALL_FAIL__ACTION.equals(action)) {
                ZyLog.i("换断网下载", "安装包异常的广播回调");
                // Returning the control to state 0 lets the next click start the download again.
                mCircleProgresssBar.setStatue(0);
            }

        }
    };


    //detailinfo set
    private void initAppInfo(HashMap<String, Object> product) {
        // Every field is read as a String from the server map; size and price are parsed or
        // compared as text further down.
        String icon_url = (String) product.get("icon_url");
        String name = (String) product.get("name");
        String size = (String) product.get("size");
        String versionName = (String) product.get("version_name");
        String desc = (String) product.get("desc");
        String author = (String) product.get("author");
        String thumbs = (String) product.get("thumbs");
        String price = (String) product.get("price");
        //init ui
        //app info
        ImageView iv_icon = findViewById(R.id.detail_iv_icon);
        TextView tv_name = findViewById(R.id.detail_tv_name);
        TextView tv_version = findViewById(R.id.detail_tv_version);
        TextView tv_size = findViewById(R.id.detail_tv_size);
        TextView tv_company = findViewById(R.id.detail_tv_company);
        TextView tv_desc = findViewById(R.id.detail_tv_decription);
        //show image
        RecyclerView mRecyclerView = (RecyclerView) findViewById(R.id.detail_rv_image);
        TextView company = findViewById(R.id.detail_tv_company);
        TextView detail_tv_price = findViewById(R.id.detail_tv_price);
        findViewById(R.id.detail_ll_price);

        //set value
        if (!TextUtils.isEmpty(icon_url)) {
            GlideHelper.CreatedGlide().load(icon_url).into(iv_icon);
        }
        tv_name.setText(name);
        // The size text is parsed as an int before formatting, so it must be a plain integer
        // string.
        tv_size.setText(FormatUtil.sizeFormatNum2String(Integer.valueOf(size)));
        tv_version.setText("V：" + versionName);
        tv_desc.setText(desc);

        //设置厂商信息
        tv_company.setText("" + author);

        //设置价格信息
        detail_tv_price.setText(price);
        // A price of exactly "0" replaces the text set just above with "Free"; any other price is
        // shown as sent.
        if (price.equals("0")) {
            detail_tv_price.setText("Free");
        }

        List<String> imgList = new ArrayList();
        JSONArray jSONArray;
        try {
            // thumbs is expected to be a JSON array of image URLs; an empty array or malformed
            // JSON leaves imgList empty and the gallery shows nothing.
            jSONArray = new JSONArray(thumbs);
            if (jSONArray.length() > 0) {
                for (int i = 0; i < jSONArray.length(); i++) {
                    imgList.add(jSONArray.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageAdapter = new ImageAdapter(imgList);
        mRecyclerView.setAdapter(imageAdapter);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));

        //设置滚动居中
        CustomSnapHelper pagerSnapHelper = new CustomSnapHelper();
        // The snap helper makes the horizontal screenshot strip settle on one image after a fling.
        pagerSnapHelper.attachToRecyclerView(mRecyclerView);

        //详情图片的点击事件
        mRecyclerView.addOnItemTouchListener(new RecyclerViewClickListener(ProductDetailActivityV2.this, mRecyclerView, new RecyclerViewClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // The screenshot screen opens only when isFastClick returns true, which filters
                // repeated taps.
                if (V2Utils.isFastClick()) {
                    Intent screenshotIntent = new Intent(getApplicationContext(), V2ScreenshotActivity.class);
                    screenshotIntent.putExtra("extra.product.detail", mProduct);
                    // The tapped position tells the screenshot screen which image to show first.
                    screenshotIntent.putExtra("extra.screenshot.id", position);
                    startActivity(screenshotIntent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    //按钮初始化方法
    private void initDownloadProgressBtn() {
        //初始化下载进度条，这里显示为圆圈形
        ZyLog.i("换断网下载", "初始化下载进度条，这里显示为圆圈形,同时设置进度条点击监听事件");
        // This runs inside initData, so the control exists only after the detail response;
        // handlers that touch it run after that point.
        mCircleProgresssBar = (CircleProgressBar) findViewById(R.id.custom_download_default);
        view_download = (View) findViewById(R.id.download_view);
        // the shared layout shows the other detail screens' btn_download: this screen shows its own control
        view_download.setVisibility(View.VISIBLE);
        findViewById(R.id.btn_download).setVisibility(View.GONE);

        //检测安装状况
        checkInstalled();
        view_download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (V2Utils.isFastClick()) {
                    // All click handling goes through onDownloadBtnDown2, which decides between
                    // launching, updating and the binding check.
                    onDownloadBtnDown2();
                }
            }
        });
    }

    //下载应用或接着下载的方法
    private void onDownLoadAction() {
        ZyLog.i("换断网下载", "mCircleProgresssBar.getState()=" + mCircleProgresssBar.getStatue());
        // Control states drive the click: 0 starts a download or purchase, 3 pauses, 2 resumes and
        // 4 installs the downloaded file.
        if (mCircleProgresssBar.getStatue() == 0) {
            // Price is parsed as an integer, so "0" is free and goes straight to download; any
            // other whole number goes through a purchase request.
            if (Integer.parseInt((String) mProduct.get("price")) == 0) {
                startDownloadAfterReport();
                MobclickAgentUtil.onEventDownload(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"), "start");
            } else {
                // A positive watch uid selects the newer purchase call, which also sends price,
                // name and this app's own package name; both answers return through onSuccess with
                // method 7 or 17.
                if (MyApplication.getInstance().getWatch_uid() > 0) {
                    MarketAPI.apiv2_buyApp(this, this, (String) mProduct.get("price"), (String) mProduct.get("name"), (String) mProduct.get("appid"), getPackageName());
                } else {
                    MarketAPI.buyApp(this, this, (String) mProduct.get("appid"));
                }
                MobclickAgentUtil.onEventDownload(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"), "needpay");
            }
        } else if (mCircleProgresssBar.getStatue() == 3) {//进入下载状态，直接调用暂停
            ZyLog.i("换断网下载", "进入位置3");
            // Pausing reuses the same id, URL, file and action as addTask so the helper finds the
            // same task; the size argument here is 0L rather than mTotalSize.
            mDownloadHelper.pauseTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath),
                    DOWNLOAD_ACTION, mDownloadInfo.mPackageName,
                    mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, 0L, mDownloadInfo.mIconUrl).submit(this);
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "pause");
        } else if (mCircleProgresssBar.getStatue() == 2) {//暂停状态，继续下载
            ZyLog.i("换断网下载", "进入位置4");
            // On Wi-Fi the download resumes at once; otherwise the dialog below asks first, and
            // cancelling leaves the task paused.
            if (NetworkType.isConnectToWifi(this)) {
                //如果是wifi才可以直接继续
                ZyLog.i("超下存储", "mDownloadInfo.mTotalSize=" + mDownloadInfo.mTotalSize);
                mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath),
                        DOWNLOAD_ACTION, mDownloadInfo.mPackageName,
                        mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize, mDownloadInfo.mIconUrl).submit(this);
                MobclickAgentUtil.onEventDownload(mContext, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "resume");
            } else {//变成非wifi条件下，选择继续下载才会下载，点击取消则不会下载
                //点击取消，则直接结束方法； 否则继续下载
                AlertDialog.Builder dialog = new AlertDialog.Builder(this);
                dialog.setTitle("下载确认")
                        .setMessage("当前为非WIFI网络，是否继续下载？")
                        .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                ZyLog.i("换断网下载", "用户选择继续下载");
                                ZyLog.i("超下存储", "mDownloadInfo.mTotalSize=" + mDownloadInfo.mTotalSize);
                                mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath),
                                        DOWNLOAD_ACTION, mDownloadInfo.mPackageName,
                                        mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize, mDownloadInfo.mIconUrl).submit(ProductDetailActivityV2.this);
                                MobclickAgentUtil.onEventDownload(mContext, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "resume");
                            }
                        });
                dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ZyLog.i("换断网下载", "用户选择取消下载");
                    }
                });
                dialog.show();
            }
        } else if (mCircleProgresssBar.getStatue() == 4) {
            // State 4 installs from the path set in initDownInfo; the analytics event is sent even
            // when the path is null and nothing is installed.
            if (mDownloadInfo.mFilePath != null) {
                Utils.installApkNoMD5(this, new File(mDownloadInfo.mFilePath));
            }
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "end");
        }
    }

    //按钮操作方法
    private void onDownloadBtnDown2() {
        ZyLog.i("换断网下载", "进入onDownloadBtnDown2()");
        //需要升级，点击按钮就会走下载
        ZyLog.i("换断网下载", "mInstalled=" + mInstalled);
        ZyLog.i("换断网下载", "mDialog=" + mDialog);
        // An available update takes precedence over the installed check, so an installed app with
        // an update downloads instead of launching.
        if (CircleProgressBar.UPDATE_NEED == true) {
            onDownLoadAction();
        } else if (mInstalled == true) {
            String packageName = (String) mProduct.get("packagename");
            // A package on the application's forbidden list shows a toast and is not launched.
            if (MyApplication.getInstance().forbiddenEnable(packageName)) {
                Utils.makeEventToast(this.context, this.context.getString(R.string.app_forbiddenenable), false);
                return;
            }
            // getLaunchIntentForPackage returns null for a package with no launcher activity, in
            // which case nothing starts but the event is still logged.
            Intent intent = getPackageManager().getLaunchIntentForPackage((String) mProduct.get("packagename"));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            MobclickAgentUtil.onEventStartApp(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"));
        } else {
            // The dialog is built once and reused across clicks; setCancelable lets the user
            // dismiss it while the check is pending.
            if (mDialog == null) {
                mDialog = new LoadingDailog.Builder(this)
                        .setMessage("Loading...")
                        .setCancelable(true)
                        .setCancelOutside(true)
                        .create();
            }
            ZyLog.i("换断网下载", "mDialog=" + mDialog);
            mDialog.show();

            // The binding result arrives in onSuccess as ACTION_V2_CHECK_BIND, which calls
            // onDownLoadAction only when a phone is bound.
            MarketAPI.getV2CheckBind(this, this);
        }
    }


    //可以进行操作的信息，在这里创建成员变量
    private void initDownInfo(HashMap<String, Object> product) {
        // Only the first detail response builds the record, so later responses never reset an
        // in-progress download's fields.
        if (mDownloadInfo == null) {
            mDownloadInfo = new DownloadInfo();
            // The appid becomes the download id, which keys progress broadcasts and matches the
            // database rows read in initData.
            mDownloadInfo.id = Integer.parseInt((String) product.get("appid"));
            mDownloadInfo.mDownloadUrl = (String) product.get("download_url");
            mDownloadInfo.mTotalSize = Integer.parseInt((String) product.get("size"));
            mDownloadInfo.mVersion = (String) product.get("version_code");
            mDownloadInfo.mCurrentSize = 0L;
            mDownloadInfo.mProgressNumber = 0;
            // The path comes from mProduct rather than the parameter, so initData must assign
            // mProduct first; for package a.b.c it is the external storage root plus
            // /jx/market/a.b.c.apk.
            mDownloadInfo.mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx/market" + File.separator + new File(mProduct.get("packagename") + ".apk").getName();
            // 42 is the same status code that initData maps to control state 1 when read back from
            // the database.
            mDownloadInfo.mStatus = 42;
            mDownloadInfo.mAppName = (String) product.get("name");
            mDownloadInfo.mDescrible = (String) product.get("desc");
            mDownloadInfo.mIconUrl = (String) product.get("icon_url");
            mDownloadInfo.mPackageName = (String) product.get("packagename");
            mDownloadInfo.mfileMD5 = (String) product.get("filemd5");
        }
    }

    private void startDownloadAfterReport() {
        ZyLog.i("换断网下载", "startDownloadAfterReport mDownloadInfo " + mDownloadInfo.toString());
        // Free downloads and completed purchases both land here, so the Wi-Fi prompt covers both
        // paths.
        if (NetworkType.isConnectToWifi(this)) {
            //如果是wifi才直接继续
            ZyLog.i("超下存储", "mDownloadInfo.mTotalSize=" + mDownloadInfo.mTotalSize);
            mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath),
                    DOWNLOAD_ACTION, mDownloadInfo.mPackageName,
                    mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize, mDownloadInfo.mIconUrl).submit(this);
            Utils.makeEventToast(this.getApplicationContext(), this.getString(R.string.alert_start_download), false);
            MobclickAgentUtil.onEventStartDownLoad(mContext, (String) mProduct.get("name"));
            // The report's answer comes back through onSuccess as ACTION_DOWNLOAD_REPORT, where
            // its appid is compared with this product's.
            MarketAPI.downloadReport(mContext, (String) mProduct.get("appid"), (String) mProduct.get("packagename"), this);
        } else {//变成非wifi条件下，选择继续下载才会下载，点击取消则不会下载
            //点击取消，则直接结束方法； 否则继续下载
            AlertDialog.Builder dialog = new AlertDialog.Builder(this);
            dialog.setTitle("下载确认")
                    .setMessage("当前为非WIFI网络，是否继续下载？")
                    .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            ZyLog.i("换断网下载", "用户选择继续下载");
                            ZyLog.i("超下存储", "mDownloadInfo.mTotalSize=" + mDownloadInfo.mTotalSize);
                            mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath),
                                    DOWNLOAD_ACTION, mDownloadInfo.mPackageName,
                                    mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize, mDownloadInfo.mIconUrl).submit(ProductDetailActivityV2.this);
                            Utils.makeEventToast(ProductDetailActivityV2.this.getApplicationContext(), ProductDetailActivityV2.this.getString(R.string.alert_start_download), false);
                            MobclickAgentUtil.onEventStartDownLoad(mContext, (String) mProduct.get("name"));
                            MarketAPI.downloadReport(mContext, (String) mProduct.get("appid"), (String) mProduct.get("packagename"), ProductDetailActivityV2.this);
                        }
                    });
            dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ZyLog.i("换断网下载", "用户选择取消下载");
                }
            });
            dialog.show();
        }
    }

    private void handleDownloadInfo(FileInfo info) {
        ZyLog.i("换断网下载", "进入handleDownloadInfo");
        ZyLog.i("换断网下载", "info=" + info.toString());
        ZyLog.i("换断网下载", "info.getDownloadStatus()=" + info.getDownloadStatus());
        if (info == null) {
            return;
        }
        // Progress is the share of bytes written; with a location of 512 and a size of 2048 the
        // ratio is 0.25 and the control shows 25, and a size of 0 gives 0 instead of dividing by
        // zero.
        float downloadRatio = info.getSize() != 0 ? (float) ((info.getDownloadLocation() * 1.0 / info.getSize())) : 0;
        int progress = (int) (downloadRatio * 100);

        int downloadState = info.getDownloadStatus();
        // Statuses 42, 43 and 44 all show the pausable state 3 with the live progress, 45 shows
        // the resumable state 2, and 46 shows the install state 4 at full progress.
        if (downloadState == 46) {
            mCircleProgresssBar.setStatue(4);
            mCircleProgresssBar.setProgress(100);
        } else if (downloadState == 45) {
            mCircleProgresssBar.setStatue(2);
            mCircleProgresssBar.setProgress(progress);
        } else if (downloadState == 44) {
            mCircleProgresssBar.setStatue(3);
            mCircleProgresssBar.setProgress(progress);
        } else if (downloadState == 43) {
            mCircleProgresssBar.setStatue(3);
            mCircleProgresssBar.setProgress(progress);
        } else if (downloadState == 42) {
            mCircleProgresssBar.setStatue(3);
            mCircleProgresssBar.setProgress(progress);
        } else {
            // Any status not listed resets the control to the start state 0 while drawing a full
            // ring.
            mCircleProgresssBar.setStatue(0);
            mCircleProgresssBar.setProgress(100);
        }
    }

    private void initData(Object obj) {
        ZyLog.i("换断网下载", "进入initData");
        mProduct = (HashMap<String, Object>) obj;
        // The order below matters: initAppInfo fills views, initDownInfo needs mProduct, and
        // initDownloadProgressBtn creates the control used by the restore step.
        MobclickAgentUtil.onEventShowDetail(this, (String) mProduct.get("name"));
        initAppInfo(mProduct);
        initDownInfo(mProduct);
        initDownloadProgressBtn();

        // The download database is queried by appid so a download started earlier, even from
        // another screen, restores its progress when this page opens.
        mFileInfo = mDbHolder.getFileInfo((String) mProduct.get("appid"));
        if (mFileInfo != null && mFileInfo.getId().equals((String) mProduct.get("appid"))) {
            ZyLog.i("超下存储", "mFileInfo.getSize()=" + mFileInfo.getSize());
            ZyLog.i("超下存储", "mFileInfo.getDownloadStatus()=" + mFileInfo.getDownloadStatus());
            // Same ratio as handleDownloadInfo: a location of 300 of 1200 gives 25, and a size of
            // 0 gives 0.
            float downloadRatio = mFileInfo.getSize() != 0 ? (float) ((mFileInfo.getDownloadLocation() * 1.0 / mFileInfo.getSize())) : 0;
            int progress = (int) (downloadRatio * 100);
            // There is no default case, so a status outside 42 to 47 keeps the state that
            // checkInstalled set.
            switch (mFileInfo.getDownloadStatus()) {
                case 42:
                    // State 1 is set only here, for the status that initDownInfo also uses for a
                    // new record.
                    mCircleProgresssBar.setStatue(1);
                    mCircleProgresssBar.setProgress(0);
                    break;
                case 43:
                    mCircleProgresssBar.setStatue(3);
                    mCircleProgresssBar.setProgress(progress);
                    break;
                case 44:
                    mCircleProgresssBar.setStatue(3);
                    mCircleProgresssBar.setProgress(progress);
                    break;
                case 45:
                    mCircleProgresssBar.setStatue(2);
                    mCircleProgresssBar.setProgress(progress);
                    break;
                case 46:
                    mCircleProgresssBar.setStatue(4);
                    mCircleProgresssBar.setProgress(100);
                    break;
                case 47:
                    // Status 47 returns the control to state 0, so the next click starts over.
                    mCircleProgresssBar.setStatue(0);
                    mCircleProgresssBar.setProgress(0);
                    break;
            }
        }
        // postInvalidate asks the control to redraw with the restored state and progress.
        mCircleProgresssBar.postInvalidate();
        ZyLog.i("jx", "mDownloadInfo=" + mDownloadInfo.toString());
    }

    //接收到更新包名的广播调用应用卸载
    public void onRemovedAppWithPackageName(String packageName) {
        if (mProduct == null) {
            return;
        }
        // Package broadcasts for every app arrive here; only this product's package is handled.
        if (!((String) mProduct.get("packagename")).equals(packageName)) {
            return;
        }
        // With mInstalled false a later click goes to the binding check, unless UPDATE_NEED is
        // still true from an earlier update match.
        mInstalled = false;
        //设置下载状态
        mCircleProgresssBar.setStatue(0);
    }

    //接收到更新包名的广播调用应用安装
    public void onInstallAppWithPackageName(String packageName) {
        if (mProduct == null) {
            return;
        }
        if (!((String) mProduct.get("packagename")).equals(packageName)) {
            return;
        }
        mInstalled = true;
        //设置下载状态
        HashMap<String, UpgradeInfo> updateList = DBUtils.queryUpdateProduct(context);
        //判断是否能升级，设置状态
        for (String key : updateList.keySet()) {
            if (Integer.parseInt(updateList.get(key).pid) == Integer.parseInt((String) mProduct.get("appid"))) {
                //是否能升级，需要升级img设置
                mCircleProgresssBar.setUpdateBitmap(R.drawable.icon_download_update);
                CircleProgressBar.UPDATE_NEED = true;
                // the update stays offered, as in checkInstalled
                return;
            }
        }
        //启动img设置
        mCircleProgresssBar.setFinishBitmap(R.drawable.icon_download_finish);
        ZyLog.i("换断网下载", "下载完成图片换成打开");
        mCircleProgresssBar.setStatue(4);
        CircleProgressBar.UPDATE_NEED = false;
    }

    @Override
    protected void onDestroy() {
        // A screen closed in onCreate for want of a product registered no receivers.
        if (getIntent().getSerializableExtra("extra.product.detail") != null) {
            //注销安装和卸载广播
            unregisterReceiver(mInstallReceiver);
            //注销下载广播
            unregisterReceiver(mDifferentReceiver);
        }
        super.onDestroy();
    }

    private int dp2px(int dp) {
        // Converts dp to pixels by the screen density; at a density of 2.0, 250 dp gives 500
        // pixels, and the cast truncates fractions.
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    //打开页面的方法
    private void onDialogBtnDown() {
        // Launches the installed app as a new task; a null launch intent skips the start but the
        // event is still logged.
        Intent intent = getPackageManager().getLaunchIntentForPackage((String) mProduct.get("packagename"));
        if (intent != null) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
        MobclickAgentUtil.onEventStartApp(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"));
    }

    //展示更新还是打开页面的弹出框
    public void showSelectDialog() {
        // The dialog is kept in a field so the two button listeners can dismiss it before acting.
        dialog = new Dialog(this, R.style.mydialog);
        Window window = dialog.getWindow();
        View view = mLayoutInflater.inflate(R.layout.update_or_open_layout, null);
        TextView showTip = view.findViewById(R.id.update_showtip);
        showTip.setText(R.string.app_update_tip);
        dialog.setContentView(view);
        WindowManager.LayoutParams params = window.getAttributes();
        // The dialog window is fixed at 250 by 240 dp, converted through dp2px.
        params.width = dp2px(250);
        params.height = dp2px(240);
        window.setAttributes(params);
        Button openBtn = view.findViewById(R.id.btn_open);
        Button updateBtn = view.findViewById(R.id.btn_update);
        openBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onDialogBtnDown();
            }
        });
        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Choosing update runs the same state-driven action as the main control, so its
                // result depends on the control's current state.
                onDownLoadAction();
            }
        });
        ZyLog.i("换断网下载", "dialog=" + dialog);
        dialog.show();
    }

    @Override
    public void onSuccess(int method, Object obj) {
        ZyLog.i("换断网下载", "method=" + method);
        ZyLog.i("换断网下载", "obj=" + obj);
        // 7、17：购买结果
        if (method == 7 || method == 17) {
            String status = (String) ((HashMap) obj).get("status");
            // Only status "0" continues to the download; any other status opens the account screen
            // and shows the no-goods toast.
            if ("0".equals(status)) {
                startDownloadAfterReport();
            } else {
                startActivity(new Intent(this, V2AccountActivity.class));
                Utils.makeEventToast(this.getApplicationContext(), this.getString(R.string.alert_no_goods), false);
                MobclickAgentUtil.onEventShowPayPage(this, this.getString(R.string.no_money));
            }
        }

        // 13：检测绑定
        if (method == MarketAPI.ACTION_V2_CHECK_BIND) {
            //获取应用的绑定手机信息
            ZyLog.i("换断网下载", "进入检测绑定");
            HashMap<String, String> result = (HashMap<String, String>) obj;
            String status = result.get("status");
            String phone = result.get("phone");
            ZyLog.i("换断网下载", "status=" + status);
            ZyLog.i("换断网下载", "phone=" + phone);

            // A bound phone must be non-empty and not the literal text "NULL"; otherwise the user
            // is sent to the binding screen instead of downloading.
            if ("0".equals(status) && "NULL".equals(phone) == false && TextUtils.isEmpty(phone) == false) {
                onDownLoadAction();
            } else {
                startActivity(new Intent(this, V2WeixinOpenActivity.class));
                Utils.makeEventToast(this.getApplicationContext(), this.getString(R.string.no_bind_phone), false);
            }
            ZyLog.i("换断网下载", "mDialog=" + mDialog);
            // The loading dialog from onDownloadBtnDown2 is closed whichever way the check went.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        }
        // 5：应用详情
        if (method == MarketAPI.ACTION_GET_PRODUCT_DETAIL) {
            ZyLog.i("换断网下载", "进入获取应用信息");
            HashMap<String, Object> param = (HashMap<String, Object>) obj;
            ZyLog.i("换断网下载", "param=" + param);
            // A null detail leaves the page without initData, so the control and download record
            // are never created.
            if (param != null) {
                initData(param);
            }
        }
        // 8：下载上报
        if (method == MarketAPI.ACTION_DOWNLOAD_REPORT) {
            ZyLog.i("换断网下载", "下载上报");
            HashMap<String, String> result = (HashMap<String, String>) obj;
            String appid = (String) mProduct.get("appid");
            ZyLog.i("换断网下载", "appid=" + appid);
            ZyLog.i("换断网下载", "result.get(\"appid\")=" + result.get("appid"));
            // A mismatched or missing appid in the report answer shows the download-error toast; a
            // match only logs, since the download was already submitted.
            if (appid.equals(result.get("appid"))) {
                ZyLog.i("换断网下载", "开始下载应用");
            } else {
                Utils.makeEventToast(this.getApplicationContext(), this.getString(R.string.download_error), false);
            }
        }

    }


    @Override
    public void onError(int method, int statusCode) {
        // The status code is appended to the no-network message, and the loading dialog is closed
        // so a failed binding check does not leave it showing.
        Utils.makeEventToast(this.getApplicationContext(), this.getString(R.string.no_network) + statusCode, false);
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        ZyLog.i("换断网下载", "进入ProductDetailActivityV2的onResume");
        super.onResume();
    }
}
