/*
 * Shows one store app's details and lets the user download, pause, resume, install or launch it.
 * onCreate takes a product map from the intent and asks MarketAPI for full details; the reply
 * reaches onSuccess, and initData replaces mProduct with it, fills the views and sets up two
 * download controls. Those controls (a DownloadProgressButton and a CircleProgressBar) are kept in
 * step, each with its own state numbers. Later state comes from three places: the session
 * observable calling update, package broadcasts reaching mInstallReceiver, and server replies
 * routed through onSuccess. Most handlers depend on mProduct, which stays null until the detail
 * reply arrives.
 */
package com.jx.market.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.app.views.CircleProgressBar;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.ImageAdapter;
import com.jx.market.common.download.DownloadManager;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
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
import com.jx.market.ui.v2.util.V2Utils;
import com.jx.market.ui.view.DownloadProgressButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductDetailActivity extends BaseActivity implements Observer, ApiAsyncTask.ApiRequestListener {

    DownloadProgressButton mDownloadProgressButton;
    /**
     * Latest download record for this package, stored only by handleDownloadInfo's callers; the
     * pause, resume and install branches read its id and file path.
     */
    DownloadInfo mDownloadInfo;

    DownloadManager mDownloadManager;

    /**
     * Server-side detail map set in initData; null until ACTION_GET_PRODUCT_DETAIL succeeds, which
     * is why update and the receiver handlers test it first.
     */
    private HashMap<String, Object> mProduct;

    /**
     * True once the package is seen installed; onRemovedAppWithPackageName clears it, and both
     * click paths check it before any download state.
     */
    Boolean mInstalled = false;

    CircleProgressBar mCircleProgresssBar;

    final int LOAD = 1;
    /**
     * Built lazily on the first circle click and reused; shown while the phone-binding check runs
     * and dismissed in onSuccess or onError.
     */
    private LoadingDailog mDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_product_detail);
        // Only appid, packagename and name are read from this map; everything else shown comes
        // from the later detail reply.
        HashMap product = (HashMap) getIntent().getSerializableExtra("extra.product.detail");
        if (product == null) {
            finish();
            return;
        }
        IntentFilter homefilter = new IntentFilter();
        homefilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        homefilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        homefilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a "package:" URI, so the filter must declare that scheme or
        // none of the three actions would match.
        homefilter.addDataScheme("package");
        registerReceiver(mInstallReceiver, homefilter);
        if(mSession != null) {
            mSession.addObserver(this);
            mDownloadManager = mSession.getDownloadManager();
        }
        initTilteBack(0, "应用详情", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The reply arrives asynchronously in onSuccess, and no download control is wired until
        // then.
        MarketAPI.getProductDetail(this, this, (String)product.get("appid"));
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventDetail(this, (String)product.get("packagename"), (String)product.get("name"));
    }

    private void checkInstalled() {
        // Resets both controls to the download state when the package is absent, or switches them
        // to the launch state (button 3, circle 4) when it is installed.
        if(mProduct == null || !AppItem.isAvilible(this, (String)mProduct.get("packagename"))) {
            mDownloadProgressButton.setState(0);
            mDownloadProgressButton.setProgressText("下载", 0.0f, false);
            mCircleProgresssBar.setStatue(0);
            mCircleProgresssBar.setProgress(0);

        }else {
            mInstalled = true;
            mDownloadProgressButton.setState(3);
            mDownloadProgressButton.setProgressText("启动", 0.0f, false);
            mCircleProgresssBar.setFinishBitmap(R.drawable.icon_download_finish);
            mCircleProgresssBar.setProgress(0);
            mCircleProgresssBar.setStatue(4);
        }
    }




    @Override
    protected void onDestroy() {
        // A screen closed in onCreate for want of a product registered no receiver.
        if (getIntent().getSerializableExtra("extra.product.detail") != null) {
            unregisterReceiver(this.mInstallReceiver);
        }
        mSession.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Fills the header, description and screenshot carousel from the detail map; every field is
     * read as a String cast.
     */
    private void initAppInfo(HashMap<String, Object> product) {

        String url = (String) product.get("icon_url");
        String name = (String) product.get("name");
        String size = (String) product.get("size");
        String versionName = (String) product.get("version_name");
        String desc = (String) product.get("desc");
        String author = (String) product.get("author");
        String thumbs = (String) product.get("thumbs");
        String price = (String) product.get("price");

        ImageView iconImageView = (ImageView) findViewById(R.id.detail_iv_icon);
        TextView nameTextView = (TextView) findViewById(R.id.detail_tv_name);
        TextView versionNameView = (TextView)findViewById(R.id.detail_tv_version);
        TextView sizeTextView = (TextView) findViewById(R.id.detail_tv_size);
        TextView authorTextView = (TextView) findViewById(R.id.detail_tv_company);
        TextView descTextView = (TextView) findViewById(R.id.detail_tv_decription);
        RecyclerView imageRecyclerView = (RecyclerView) findViewById(R.id.detail_rv_image);
        TextView authorView = (TextView) findViewById(R.id.detail_tv_company);
        TextView priceView = (TextView) findViewById(R.id.detail_tv_price);

        findViewById(R.id.detail_ll_price);

        if (!TextUtils.isEmpty(url)) {
            GlideHelper.CreatedGlide().load(url).into(iconImageView);
        }

        nameTextView.setText(name);
        // Size must be a numeric string; Integer.valueOf throws on anything else, including null.
        sizeTextView.setText(FormatUtil.sizeFormatNum2String(Integer.valueOf(size)));
        versionNameView.setText("V：" + versionName);
        descTextView.setText(desc);
        authorView.setText("" + author);
        priceView.setText(price);
        // Price must be non-null here; an exact "0" replaces the shown price with "Free".
        if(price.equals("0")) {
            priceView.setText("Free");
        }
        List<String> images = new ArrayList<String>();
        // Thumbs is expected to be a JSON array of image URLs; if the constructor rejects the
        // string, the list stays empty and the carousel shows nothing.
        try {
            JSONArray array = new JSONArray(thumbs);
            if (array.length() > 0) {
                for (int i=0; i<array.length(); ++i) {
                    images.add(array.getString(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        imageAdapter = new ImageAdapter(images);
        imageRecyclerView.setAdapter(imageAdapter);
        imageRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        CustomSnapHelper customSnapHelper = new CustomSnapHelper();
        customSnapHelper.attachToRecyclerView(imageRecyclerView);

        imageRecyclerView.addOnItemTouchListener(new RecyclerViewClickListener(this, imageRecyclerView, new RecyclerViewClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // A tap opens the screenshot viewer only when V2Utils.isFastClick returns true,
                // passing the whole product and the tapped index.
                if (V2Utils.isFastClick()) {
                    Intent intent = new Intent(getApplicationContext(), V2ScreenshotActivity.class);
                    intent.putExtra("extra.product.detail", mProduct);
                    intent.putExtra("extra.screenshot.id", position);
                    startActivity(intent);
                }
            }

            @Override
            public void onItemLongClick(View view, int position) {
            }
        }));
    }

    @Override
    public void update(Observable o, Object arg) {

        if (mProduct == null)
            return;

        if (arg instanceof HashMap) {
            HashMap<String, DownloadInfo> infos = (HashMap<String, DownloadInfo>) arg;
            if (infos != null) {
                String packageName = (String) mProduct.get("packagename");
                if (infos.containsKey(packageName)) {
                    // Downloads for a package in the session's update list are ignored here, so an
                    // upgrade in progress does not redraw this page's controls.
                    if(mSession.getUpdateList().containsKey(packageName)) {
                        return;
                    }
                    mDownloadInfo = infos.get(packageName);
                    handleDownloadInfo(mDownloadInfo);
                }
            }
        } else if(arg instanceof Integer) {
            // Integer arguments are only logged.
            Integer action = (Integer)arg;
            ZyLog.d("ProductDetailActivity", "update: arg=" + action);
        }
    }

    private void initDownloadProgressBtn() {
        mDownloadProgressButton = (DownloadProgressButton) findViewById(R.id.btn_download);
        // The listener returns true to consume every touch event and acts on ACTION_DOWN, so a
        // press, not a release, triggers the action, with no fast-click gate.
        mDownloadProgressButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                DownloadProgressButton button = (DownloadProgressButton) v;

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    onDownloadBtnDown(button);
                }
                return true;
            }
        });


        mCircleProgresssBar = (CircleProgressBar) findViewById(R.id.custom_download_default);
        mCircleProgresssBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The circle goes through a click with the fast-click gate and then the
                // phone-binding check, unlike the button's direct path.
                if (V2Utils.isFastClick()) {
                    onDownloadBtnDown2();
                }
            }
        });

    }

    /**
     * Dispatches on mInstalled and then on the button state: 0 starts or buys, 1 pauses, 2
     * resumes, 3 installs the downloaded file. States 1 and 2 are set only by handleDownloadInfo,
     * and state 3 is set elsewhere only together with mInstalled true, so the mDownloadInfo reads
     * below follow a stored record.
     */
    private void onDownloadBtnDown(DownloadProgressButton button) {
        if(mInstalled) {
            Intent intent = getPackageManager().getLaunchIntentForPackage((String)mProduct.get("packagename"));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            MobclickAgentUtil.onEventStartApp(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"));
        }else if(mDownloadProgressButton.getState() == 0) {
            // Price is parsed as an integer; "0" downloads at once, while any other number sends a
            // purchase request whose reply goes to onSuccess.
            if(Integer.parseInt((String)mProduct.get("price")) == 0) {
                startDownloadAfterReport();
                MobclickAgentUtil.onEventDownload(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"), "start");
            }else {
                MarketAPI.buyApp(this, this, (String)mProduct.get("appid"));
                MobclickAgentUtil.onEventDownload(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"), "needpay");
            }

        }else if(mDownloadProgressButton.getState() == 1) {
            mDownloadManager.pauseDownload(this.mDownloadInfo.id);
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "pause");
        }else if(mDownloadProgressButton.getState() == 2) {
            mDownloadManager.resumeDownload(this.mDownloadInfo.id);
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "resume");
        }else if(mDownloadProgressButton.getState() == 3){
            String packageName = mDownloadInfo.mPackageName;
            String path = mDownloadInfo.mFilePath;
            // The installer runs only when the record has a file path; the "end" event is logged
            // either way.
            if(mDownloadInfo.mFilePath != null) {
                Utils.installApkNoMD5(this, new File(mDownloadInfo.mFilePath));
            }
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "end");
        }
    }

    /**
     * The circle's counterpart of onDownloadBtnDown, using its numbering: 0 starts or buys, 3
     * pauses, 2 resumes, 4 installs. It runs only from onSuccess once the binding check passes.
     */
    private void onDownLoadAction() {
        if(mCircleProgresssBar.getStatue() == 0) {
            if(Integer.parseInt((String)mProduct.get("price")) == 0) {
                startDownloadAfterReport();
                MobclickAgentUtil.onEventDownload(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"), "start");
            }else {
                MarketAPI.buyApp(this, this, (String)mProduct.get("appid"));
                MobclickAgentUtil.onEventDownload(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"), "needpay");
            }

        }else if(mCircleProgresssBar.getStatue() == 3) {
            mDownloadManager.pauseDownload(this.mDownloadInfo.id);
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "pause");
        }else if(mCircleProgresssBar.getStatue() == 2) {
            mDownloadManager.resumeDownload(this.mDownloadInfo.id);
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "resume");
        }else if(mCircleProgresssBar.getStatue() == 4){
            String packageName = mDownloadInfo.mPackageName;
            String path = mDownloadInfo.mFilePath;
            if(mDownloadInfo.mFilePath != null) {
                Utils.installApkNoMD5(this, new File(mDownloadInfo.mFilePath));
            }
            MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "end");
        }
    }

    private void onDownloadBtnDown2() {
        if(mInstalled) {
            Intent intent = getPackageManager().getLaunchIntentForPackage((String)mProduct.get("packagename"));
            if (intent != null) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
            MobclickAgentUtil.onEventStartApp(this, (String)mProduct.get("packagename"), (String)mProduct.get("name"));
        }else {
            if(mDialog == null) {
                LoadingDailog.Builder dialogBuilder = new LoadingDailog.Builder(this)
                        .setMessage("Loading...")
                        .setCancelable(true)
                        .setCancelOutside(true);
                mDialog = dialogBuilder.create();
            }
            mDialog.show();
            // Downloading requires a bound phone number; the result arrives in onSuccess
            MarketAPI.getV2CheckBind(this, this);
        }
    }

    /**
     * Sends only the download report; it enqueues nothing.
     */
    private void startDownload() {

        MarketAPI.downloadReport(this, (String)mProduct.get("appid"), (String)mProduct.get("packagename"), this);

    }

    /**
     * Builds a download request from the product's download_url, package name, title, icon and
     * version, enqueues it with the session's DownloadManager, then reports the download to the
     * server; that reply is checked in onSuccess under ACTION_DOWNLOAD_REPORT.
     */
    private void startDownloadAfterReport() {
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse((String) mProduct.get("download_url")));
        request.setPackageName((String) mProduct.get("packagename"));
        request.setTitle((String) mProduct.get("name"));
        request.setIconUrl((String) mProduct.get("icon_url"));
        request.setDescription("版本 " + (String) mProduct.get("version_name"));
        mDownloadManager.enqueue(request);
        Utils.makeEventToast(getApplicationContext(), getString(R.string.alert_start_download), false);
        MobclickAgentUtil.onEventStartDownLoad(this, (String)mProduct.get("name"));

        MarketAPI.downloadReport(this, (String)mProduct.get("appid"), (String)mProduct.get("packagename"), this);
    }

    /**
     * Maps a download record onto both controls: success gives button 3 and circle 4 at 100,
     * paused or pending gives 2 and 2, and any other status gives 1 and 3. For example, a record
     * paused at 40 sets the button to state 2 with the pause label at 40 and the circle to state 2
     * at 40.
     */
    private void handleDownloadInfo(DownloadInfo info) {
        if(info == null) {
            return;
        }
        if(info.mStatus == DownloadManager.Impl.STATUS_SUCCESS) {
            mDownloadProgressButton.setState(3);
            // On success mProgress is shown as the label text and the bar is drawn full at 100.
            mDownloadProgressButton.setProgressText(info.mProgress, 100.0f, true);
            mCircleProgresssBar.setStatue(4);
            mCircleProgresssBar.setProgress(100);
        } else if(info.mStatus == DownloadManager.Impl.STATUS_PAUSED_BY_APP || DownloadManager.Impl.isStatusPending(info.mStatus)) {
            mDownloadProgressButton.setState(2);
            mDownloadProgressButton.setProgressText("暂停", info.mProgressNumber, true);
            mCircleProgresssBar.setStatue(2);
            mCircleProgresssBar.setProgress(info.mProgressNumber);
        } else {
            mDownloadProgressButton.setState(1);
            mDownloadProgressButton.setProgressText(info.mProgress, info.mProgressNumber, false);
            mCircleProgresssBar.setStatue(3);
            mCircleProgresssBar.setProgress(info.mProgressNumber);
        }
    }

    private ImageAdapter imageAdapter;

    /**
     * Handles the detail reply: the views and controls must exist before the download state is
     * applied, hence this order.
     */
    private void initData(Object obj) {

        mProduct = (HashMap<String, Object>) obj;
        MobclickAgentUtil.onEventShowDetail(this, (String) mProduct.get("name"));
        String packageName = (String) mProduct.get("packagename");
        initAppInfo(mProduct);
        initDownloadProgressBtn();
        HashMap<String, DownloadInfo> list = mSession.getDownloadingList();
        // If the session has no downloading list, no branch below sets the controls and they keep
        // their layout defaults.
        if (list != null) {
            Utils.E("ProductDetailActivity: initData: download size=" + list.size());
            HashMap<String, UpgradeInfo> updateList = mSession.getUpdateList();
            if (list.containsKey(packageName)) {
                // A package that is downloading but also listed for update is treated as not
                // downloading, matching the filter in update.
                if(updateList.containsKey(packageName)) {
                    checkInstalled();
                }else {
                    mDownloadInfo = list.get(packageName);
                    handleDownloadInfo(mDownloadInfo);
                }
            }else {
                checkInstalled();
            }

        }
    }

    /**
     * Reacts only to added and removed packages; ACTION_PACKAGE_CHANGED matches the filter but
     * falls through both branches and does nothing.
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts may arrive while the screen is closing; they are dropped then so the
            // views are not touched.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            String action = intent.getAction();
            // For a "package:" URI the scheme-specific part is the bare package name.
            String packName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                onInstallAppWithPackageName(packName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                onRemovedAppWithPackageName(packName);
            }
        }
    };

    /**
     * Ignores other packages; for this one it clears mInstalled and returns both controls to the
     * download state.
     */
    public void onRemovedAppWithPackageName(String packageName) {
        if(mProduct == null || !((String) mProduct.get("packagename")).equals(packageName)) {
            return;
        }
        mInstalled = false;
        mDownloadProgressButton.setState(0);
        mDownloadProgressButton.setProgressText("下载", 0.0f, true);
        mCircleProgresssBar.setStatue(0);
    }

    /**
     * Ignores other packages; for this one it sets the launch state (button 3, circle 4), which
     * the click handlers read as "launch" because mInstalled is now true.
     */
    public void onInstallAppWithPackageName(String packageName) {
        if(mProduct == null || !((String) mProduct.get("packagename")).equals(packageName)) {
            return;
        }
        mInstalled = true;
        mDownloadProgressButton.setState(3);
        mDownloadProgressButton.setProgressText("启动", 0.0f, true);
        mCircleProgresssBar.setFinishBitmap(R.drawable.icon_download_finish);
        mCircleProgresssBar.setStatue(4);
    }

    @Override
    public void onSuccess(int what, Object result) {
        // Reply code 7 carries a status field: "0" starts the download, and any other value opens
        // the account screen with the alert_no_goods toast.
        if(what == 7) {
            String status = (String) ((HashMap)result).get("status");
            if("0".equals(status)) {
                startDownloadAfterReport();
            }else {
                startActivity(new Intent(this, V2AccountActivity.class));
                Utils.makeEventToast(getApplicationContext(), getString(R.string.alert_no_goods), false);
                MobclickAgentUtil.onEventShowPayPage(this, getString(R.string.alert_no_goods));
            }

        }
        if(what == MarketAPI.ACTION_V2_CHECK_BIND) {
            HashMap<String, Object> map = (HashMap) result;
            String status = (String) map.get("status");
            String phone = (String) map.get("phone");
            // The binding counts only when status is "0" and phone is neither empty nor the
            // literal "NULL"; otherwise the user is sent to the binding screen. The loading dialog
            // is dismissed on both paths.
            if("0".equals(status) && !"NULL".equals(phone) && !TextUtils.isEmpty(phone)) {
                onDownLoadAction();
            }else {
                startActivity(new Intent(this, V2WeixinOpenActivity.class));
                Utils.makeEventToast(getApplicationContext(), getString(R.string.no_bind_phone), false);
            }
            if(mDialog != null) {
                mDialog.dismiss();
            }
        }
        if(what == MarketAPI.ACTION_GET_PRODUCT_DETAIL) {
            initData(result);
        }
        if(what == MarketAPI.ACTION_DOWNLOAD_REPORT) {
            HashMap<String, Object> product = (HashMap) result;
            // A report reply naming a different appid than the product shown triggers the
            // download_error toast.
            if(!((String) mProduct.get("appid")).equals((String)product.get("appid"))) {
                Utils.makeEventToast(getApplicationContext(), getString(R.string.download_error), false);
            }
        }
    }

    @Override
    public void onError(int what, int error) {
        Utils.makeEventToast(getApplicationContext(), getString(R.string.no_network)+ error, false);
        if(mDialog != null) {
            mDialog.dismiss();
        }
    }
}
