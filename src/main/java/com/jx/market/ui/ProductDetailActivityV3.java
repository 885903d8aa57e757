/*
 * Shows one store product's detail page and lets the user buy, download, pause, resume, install or
 * open that app. onCreate reads the launch map and registers two receivers, then asks MarketAPI
 * for the product detail. When ACTION_GET_PRODUCT_DETAIL succeeds, initData stores the map in
 * mProduct and builds the views, the DownloadInfo and the button. It then restores any saved
 * progress from DbHolder. A tap passes through a storage permission request and
 * onDownloadBtnDown2, and usually a phone-binding check, before onDownLoadAction acts on the
 * button's state 0 to 3. DownloadHelper status broadcasts and package add/remove broadcasts keep
 * that state current, and a finished file is installed only after its MD5 matches.
 */
package com.jx.market.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.app.views.CircleProgressBar;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.jx.chargelib.Charge;
import com.jx.chargelib.ChargeCallback;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.anim.AnimatorUtil;
import com.jx.market.common.apapter.ImageAdapter;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.DownloadInfo;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.observer.ObserverListener;
import com.jx.market.common.observer.ObserverManager;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.FileMD5;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.common.widget.CustomSnapHelper;
import com.jx.market.ui.v2.V2AccountActivity;
import com.jx.market.ui.v2.V2WeixinOpenActivity;
import com.jx.market.ui.v2.util.GlideHelper;
import com.jx.market.ui.v2.util.V2Utils;
import com.jx.market.ui.view.DownloadProgressButton;
import com.mibeto.download.DownloadHelper;
import com.mibeto.download.FileInfo;
import com.mibeto.download.db.DbHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductDetailActivityV3 extends BaseActivity implements ApiAsyncTask.ApiRequestListener, ObserverListener {

	/**
	 * The same string is passed to DownloadHelper with each task and added to mDifferentReceiver's
	 * filter, which is how this screen hears about its own download's status.
	 */
	private static final String DOWNLOAD_ACTION = "download_helper_download_action";
	private LayoutInflater mLayoutInflater;
	/**
	 * Stays null until initData runs; the install and remove handlers return early on null, while
	 * the button handlers assume it is already set.
	 */
	private HashMap<String, Object> mProduct;
	/**
	 * Built once by initDownInfo from the detail map; its id, URL, file path and expected MD5 feed
	 * every start, pause, resume and install path and isExpectedMD5.
	 */
	DownloadInfo mDownloadInfo;
	private DownloadProgressButton mDownloadProgressButton;
	private DownloadHelper mDownloadHelper;
	private Context mContext;
	private Dialog dialog;
	/**
	 * True when the package is installed with no pending upgrade; onDownloadBtnDown2 then launches
	 * the app instead of downloading or installing.
	 */
	Boolean mInstalled = false;
	/**
	 * Starts as the stored DbHolder record read in initData and is then replaced by each status
	 * broadcast that carries this product's id.
	 */
	private FileInfo mFileInfo;
	private NestedScrollView nestedScrollView;
	private DbHolder mDbHolder;
	private ArrayList<FileInfo> fileInfoList;
	private View view_download;
	final int LOAD = 1;
	/**
	 * Loading dialog for the bind check, created once and reused; the bind response and onError
	 * both dismiss it.
	 */
	private LoadingDailog mDialog = null;
	/**
	 * Tracks whether the download button is shown or sliding in; it flips when an animation
	 * starts, so further scroll events in the same direction do not start another one.
	 */
	private boolean isShow = true;
	/**
	 * Also serves as the sign in onDestroy that the receivers were registered, because onCreate
	 * returns before registering whenever this is null.
	 */
	private HashMap<String, Object> param = null;
	private ImageAdapter imageAdapter;
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both layouts must contain every view id looked up in this class, since the lookups do
		// not depend on which one was chosen.
		setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.activity_product_detail_circle : R.layout.activity_product_detail);
		mContext = this;
		mDownloadHelper = DownloadHelper.getInstance();
		mDbHolder = DbHolder.getInstance(this);
		fileInfoList = new ArrayList<FileInfo>();
		mLayoutInflater = LayoutInflater.from(this);
		CircleProgressBar.UPDATE_NEED = false;
		Intent intent = getIntent();
		// A missing or wrongly typed extra closes the screen before any receiver is registered or
		// any request is sent.
		try {
			param = (HashMap<String, Object>) intent.getSerializableExtra("extra.product.detail");
		} catch (Throwable ex) {
			finish();
			return;
		}
		if (param == null) {
			finish();
			return;
		}

		// Package broadcasts carry a "package:" data URI, so the filter needs that scheme to match
		// them; PACKAGE_CHANGED is delivered too but matches neither branch in mInstallReceiver.
		IntentFilter installFilter = new IntentFilter();
		installFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
		installFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		installFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		installFilter.addDataScheme("package");
		registerReceiver(mInstallReceiver, installFilter);
		// Carries DownloadHelper status updates and install-failure notices for this screen.
		IntentFilter downFilter = new IntentFilter();
		downFilter.addAction(DOWNLOAD_ACTION);
		downFilter.addAction(INSTALL_FAIL__ACTION);
		registerReceiver(mDifferentReceiver, downFilter);
		ImageView mBack = (ImageView) findViewById(R.id.img_back);
		TextView title = (TextView) findViewById(R.id.txt_title);
		title.setText(getString(R.string.app_detail));
		mBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The request is asynchronous; until onSuccess delivers the detail, mProduct is null and
		// the download button has no touch listener.
		MarketAPI.getProductDetail(this, this, (String) param.get("appid"));
		MyApplication.getInstance().addActivity(this);
		MobclickAgentUtil.onEventDetail(this, (String) param.get("packagename"), (String) param.get("name"));
		//观察者模式，监听数据的变化
		ObserverManager.getInstance().add(this);

	}



	@Override
	protected void onStart() {
		super.onStart();
		ZyLog.d("zt", "====onStart=======");
	}

	/**
	 * Sets the button for an installed app: a matching upgrade entry wins first, then a newer
	 * server version_code, otherwise state 3 with the open label. Example: installed versionCode 5
	 * with server "7" gives state 0 with the upgrade label and mInstalled false, while "5" gives
	 * the open label. When the app is not installed, the button is left as it is, and initData's
	 * stored record decides it.
	 */
	private void checkInstalled(){
		boolean bExists = true;
		String packageName = (String) mProduct.get("packagename");
		if (mProduct==null) {
			bExists = false;
		} else {
			bExists = AppItem.isAvilible(this, (String) mProduct.get("packagename"));
		}
		
		if (bExists) {
			mInstalled = true;
			HashMap<String, UpgradeInfo> upgradeList = DBUtils.queryUpdateProduct(mContext);
			// pid and appid are compared as integers, so "012" and "12" count as the same product.
			for (String key : upgradeList.keySet()) {	
				UpgradeInfo upgradeInfo = upgradeList.get(key);
				if (upgradeInfo != null) {
					ZyLog.d("zt", "info："+ upgradeInfo.toString());
					if (Integer.parseInt(upgradeInfo.pid) == Integer.parseInt((String) mProduct.get("appid"))) {
						mDownloadProgressButton.setState(0);
						mDownloadProgressButton.setProgressText(getString(R.string.click_upgrade), 0.0f, true);
						mInstalled = false;
						return;
					}
				}
			}
			// The server sends version_code as a string, and it is parsed before comparing with
			// the installed versionCode.
			String newApkCode = (String) mProduct.get("version_code"); 
			PackageManager manager = context.getPackageManager();
	        PackageInfo info = null;
	        try {
	            info = manager.getPackageInfo(packageName, 0);
	            int oldApkCode = info.versionCode;
	            int newCode = Integer.valueOf(newApkCode);
	            if (newCode > oldApkCode) {
	            	mDownloadProgressButton.setState(0);
					mDownloadProgressButton.setProgressText(getString(R.string.click_upgrade), 0.0f, true);
	            	mInstalled = false;
	            	return ;
				} 
	        } catch (PackageManager.NameNotFoundException e) {
	            e.printStackTrace();
	        }
			
			
			
			mDownloadProgressButton.setState(3);
			mDownloadProgressButton.setProgressText(getString(R.string.open_app), 0.0f, true);
		} else {
			new File(mDownloadInfo.mFilePath);
		}
	}

	@Override
	protected void onDestroy() {
		// A screen closed in onCreate for want of a product registered no receivers.
		if (param != null) {
			unregisterReceiver(mInstallReceiver);
			unregisterReceiver(mDifferentReceiver);
		}
		ObserverManager.getInstance().remove(this);
		super.onDestroy();
		if (mDbHolder != null) {
			mDbHolder.close();
		}
	}
	
	/**
	 * Fills the header, price row and thumbnail list from string values in the detail map.
	 */
	private void initAppInfo(HashMap<String, Object> detail) {

		String icon_url = (String) detail.get("icon_url");
		String appName = (String) detail.get("name");
		String appSize = (String) detail.get("size");
		String version = (String) detail.get("version_name");
		String appDescrible = (String) detail.get("desc");
		String author = (String) detail.get("author");
		String thumbs = (String) detail.get("thumbs");
		String price = (String) detail.get("price");

		ImageView mIcon = (ImageView) findViewById(R.id.detail_iv_icon);
		TextView mName = (TextView) findViewById(R.id.detail_tv_name);
		TextView mVersion = (TextView) findViewById(R.id.detail_tv_version);
		TextView mSize = (TextView) findViewById(R.id.detail_tv_size);
		TextView mCompany = (TextView) findViewById(R.id.detail_tv_company);
		TextView mDecription = (TextView) findViewById(R.id.detail_tv_decription);
		RecyclerView mImages = (RecyclerView) findViewById(R.id.detail_rv_image);
		TextView mDeveloper = (TextView) findViewById(R.id.detail_tv_company);

		TextView mPrice = (TextView) findViewById(R.id.detail_tv_price);
		View mLLPrice = findViewById(R.id.detail_ll_price);
		if (!TextUtils.isEmpty(icon_url)) {
			GlideHelper.CreatedGlide().load(icon_url).into(mIcon);
		}
		mName.setText(appName);
		// The size text is parsed with Integer.valueOf before formatting, so it has to be plain
		// integer text.
		mSize.setText(FormatUtil.sizeFormatNum2String(Integer.valueOf(appSize)));
		mVersion.setText(getString(R.string.lable_version) + version);
		mDecription.setText(appDescrible);
		mCompany.setText("" + author);
		mPrice.setText(price);

		// Only the exact string "0" counts as free and hides the price row; any other text, such
		// as "0.00", keeps the row visible.
		if (price.equals("0")) {
			mPrice.setText(R.string.free);
			mLLPrice.setVisibility(View.GONE);
		}else{
			mLLPrice.setVisibility(View.VISIBLE);
		}

		// thumbs must be a JSON array of strings; malformed JSON is caught and leaves the list
		// empty, so the gallery shows nothing.
		List<String> imagelist = new ArrayList<>();
		try {
			JSONArray arr = new JSONArray(thumbs);
			if (arr.length()>0) {
				for (int i = 0; i < arr.length(); i++) {
					imagelist.add(arr.getString(i)) ;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		imageAdapter = new ImageAdapter(imagelist);
		mImages.setAdapter(imageAdapter);
		mImages.setLayoutManager( new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
		CustomSnapHelper snapHelper = new CustomSnapHelper();
		snapHelper.attachToRecyclerView(mImages);

	}

	/**
	 * Maps the full-width 【, 】 and ！ to ASCII [, ] and !, deletes 『 and 』, and trims the result.
	 * Example: "【游戏】好玩！『新』" becomes "[游戏]好玩!新".
	 */
	public String StringFilter(String str) throws PatternSyntaxException {
		String regex = "【";
		str = str.replaceAll(regex, "[");
		regex = "】";
		str = str.replaceAll(regex, "]");
		regex = "！";
		str = str.replaceAll(regex, "!");
		// 清除掉特殊字符
		regex = "[『』]";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(str);
		String result = m.replaceAll(""); // 这里把特殊字符替换为 “”
		return result.trim();
	}

	/**
	 * Runs from initData after mProduct and mDownloadInfo exist; it ends with checkInstalled,
	 * which reads both.
	 */
	private void initDownloadProgressBtn() {
		nestedScrollView = findViewById(R.id.nested_scrollview);
		knobEventEncoder.setScrollView(nestedScrollView);
		mDownloadProgressButton = (DownloadProgressButton) findViewById(R.id.btn_download);
		// The listener returns true for every event, so the button consumes all touches and acts
		// only on ACTION_UP.
		mDownloadProgressButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();
				if (action == MotionEvent.ACTION_UP) {//触摸结束时调用
					// Each tap requests MANAGE_EXTERNAL_STORAGE; a denial does nothing, and a
					// grant calls onDownloadBtnDown2 only when V2Utils.isFastClick() returns true.
					XXPermissions.with(ProductDetailActivityV3.this)
							.permission("android.permission.MANAGE_EXTERNAL_STORAGE")
							.request(new OnPermissionCallback() {
								@Override
								public void onGranted(List<String> permissions, boolean allGranted) {
									DownloadProgressButton mProgressBtn = (DownloadProgressButton)v;
									if (V2Utils.isFastClick()) {
										onDownloadBtnDown2();
									}
								}

								@Override
								public void onDenied(List<String> permissions, boolean doNotAskAgain) {

								}
							});
				}
				return true;
			}
		});
		// Scrolling back toward the top slides the button in, scrolling down slides it out, and
		// unchanged positions do nothing.
		nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView nestedScrollView, int scrollX, int scrollY, int oldX, int oldY) {
				if (scrollY < oldY) {
					if (!isShow) {
						//如果是正在隐藏或者已经隐藏才执行显示动画
						AnimatorUtil.translateShow(mDownloadProgressButton, new ViewPropertyAnimatorListener() {
							@Override
							public void onAnimationStart(View view) {
								//开始执行显示动画
								isShow = true;
							}

							@Override
							public void onAnimationEnd(View view) {

							}

							@Override
							public void onAnimationCancel(View view) {

							}
						});
					}
				}
				if (scrollY > oldY) {
					// 向下滑动
					if (isShow) {
						//如果是正在显示或者已经显示才执行隐藏动画
						AnimatorUtil.translateHide(mDownloadProgressButton, new ViewPropertyAnimatorListener() {
							@Override
							public void onAnimationStart(View view) {
								//开始执行隐藏动画
								isShow = false;

							}

							@Override
							public void onAnimationEnd(View view) {

							}

							@Override
							public void onAnimationCancel(View view) {

							}
						});
					}
				}

			}
		});
		checkInstalled();
	}
	
	/**
	 * Acts on the button state: 0 starts a free download or a purchase, 1 pauses, 2 resumes, and 3
	 * verifies and installs the downloaded file.
	 */
	private void onDownLoadAction() {
		if (mDownloadProgressButton.getState() == 0) {
			// The price is parsed as an int, so it must be integer text. Example: "0" downloads at
			// once; with "3", a positive watch uid and an installed wallet, checkBuy asks whether
			// the app was already bought before any charge is made.
			int nprice = Integer.parseInt((String)mProduct.get("price"));
			if (nprice == 0) {
				startDownloadAfterReport();
				MobclickAgentUtil.onEventDownload(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"), "start", "download_start");
			} else {
				// Without a positive watch uid, the purchase goes through MarketAPI.buyApp;
				// without the wallet, through apiv2_buyApp. Both answer in onSuccess.
				if (MyApplication.getInstance().getWatch_uid() > 0) {
					if (isInstallWallet()) {	
						checkBuy((String) mProduct.get("appid"), new OnCheckClickListener() {
							
							@Override
							public void onCheckCallBack(int status, Object obj) {
								// Status 1 alone is not enough: the returned object must also
								// equal this product's appid, or a purchase through Charge.buyApp
								// starts.
								if (status==1 && obj.equals((String)mProduct.get("appid"))) {
									startDownloadAfterReport();
								} else {
									Charge.getInstance().buyApp(mContext, 
											Integer.parseInt(mProduct.get("price").toString()), 
											(String)mProduct.get("name"), 
											(String)mProduct.get("appid"), 
											getPackageName(), new ChargeCallback() {
												
												@Override
												public void callBack(int code, String msg) {
													if (code == 1) {
														// The purchase is reported and the download starts
														// right away, without waiting for the report's
														// response.
														MarketAPI.ReportBuyinfo(mContext, (String) mProduct.get("appid"), (String)mProduct.get("price"), ProductDetailActivityV3.this);
														startDownloadAfterReport();
													} else {
														Toast.makeText(mContext, "buy error:" + msg, Toast.LENGTH_SHORT).show();;
													}
												}
											});
								}
							}
						});	
					} else {
						MarketAPI.apiv2_buyApp(this, this, (String)mProduct.get("price"),(String)mProduct.get("name"), (String)mProduct.get("appid"),getPackageName());
					}
				} else {
					MarketAPI.buyApp(this, this, (String) mProduct.get("appid"));
				}
			}
		} else if (mDownloadProgressButton.getState() == 1) {
			// The button is not changed here; it changes when DownloadHelper's status broadcast
			// reaches mDifferentReceiver.
			mDownloadHelper.pauseTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath), DOWNLOAD_ACTION,
					mDownloadInfo.mPackageName, mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, 0L,
					mDownloadInfo.mIconUrl)
					.submit(this);
			MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "pause");
		} else if (mDownloadProgressButton.getState() == 2) {
			// Resume re-adds the task with the same id, URL, file and full size.
			mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath), DOWNLOAD_ACTION,
					mDownloadInfo.mPackageName, mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize,
					mDownloadInfo.mIconUrl)
					.submit(this);
			MobclickAgentUtil.onEventDownload(mContext, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "resume");
		} else if (mDownloadProgressButton.getState() == 3) {
			// Hashing a whole APK runs on a worker thread while the loading dialog is shown;
			// installing happens only when the hash matches the detail's filemd5.
			if (mDownloadInfo.mFilePath != null) {
				LoadingDailog dialog=new LoadingDailog.Builder(this)
						.setMessage("Loading...")
						.setCancelable(true)
						.setCancelOutside(true)
						.create();
				dialog.show();
				new Thread(new Runnable() {
					@Override
					public void run() {
						File file = new File(mDownloadInfo.mFilePath);
						if (file.exists()) {
							String md5 = FileMD5.getFileMD5(file);
							if (!isFinishing()) {
								if (dialog != null && dialog.isShowing()) {
									dialog.dismiss();
								}
							}
							if (isExpectedMD5(md5)) {
								Utils.installApkNoMD5(context, file);
							} else {
								Utils.makeEventToast(context, context.getString(R.string.download_error), false);
							}
						} else {
							Utils.makeEventToast(context,context.getString(R.string.install_fail_file_not_exist), false);
						}
					}
				}).start();
			}
			// This event is logged whenever the state is 3, even when no file path is set.
			MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "end", "download_end");
		}
	}

	/**
	 * Entry point for a granted tap. An installed app is launched unless MyApplication forbids it.
	 * State 3 installs from the file without a bind check. Every other state goes through
	 * checkBind, and its response calls onDownLoadAction.
	 */
	private void onDownloadBtnDown2() {
		if (mInstalled) {
			String packagename = (String) mProduct.get("packagename");
			if (MyApplication.getInstance().forbiddenEnable(packagename)) {
				Utils.makeEventToast(context, context.getString(R.string.app_forbiddenenable), false);
				return;
			}
			// Packages with no launcher activity return null, so nothing starts, but the start
			// event is still logged.
			Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
			if (intent != null) {
				// NEW_TASK opens the launched app in its own task, not on top of this screen.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
			MobclickAgentUtil.onEventStartApp(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"));
		} else {
			if (mDownloadProgressButton.getState() == 3) {
				if (mDownloadInfo.mFilePath != null) {
					LoadingDailog dialog=new LoadingDailog.Builder(this)
							.setMessage("Loading...")
							.setCancelable(true)
							.setCancelOutside(true)
							.create();
					dialog.show();
					new Thread(new Runnable() {
						@Override
						public void run() {
							File file = new File(mDownloadInfo.mFilePath);
							if (file.exists()) {
								String md5 = FileMD5.getFileMD5(file);
								dialog.dismiss();
								if (isExpectedMD5(md5)) {
									Utils.installApkNoMD5(context, file);
								} else {
									Utils.makeEventToast(context, context.getString(R.string.download_error), false);
								}
							} else {
								Utils.makeEventToast(context,context.getString(R.string.install_fail_file_not_exist), false);
							}
						}
					}).start();
				}
				MobclickAgentUtil.onEventDownload(this, mDownloadInfo.mPackageName, mDownloadInfo.mAppName, "end");
			} else {
				// Start, pause and resume all wait here for the bind-check response before
				// onDownLoadAction runs.
				checkBind();
			}
		}

	}
	private void showLibao() {
		showLibaoDialog(2);
		MobclickAgentUtil.onEventShowLibao(this, "下载页", "" + MyApplication.getInstance().getWatch_uid());
	}
	
	/**
	 * Shows the shared loading dialog, then sends the bind check; onSuccess for
	 * ACTION_V2_CHECK_BIND or onError dismisses it.
	 */
	private void checkBind() {
		if (mDialog == null) {
			mDialog = new LoadingDailog.Builder(this)
					.setMessage("Loading...")
					.setCancelable(true)
					.setCancelOutside(true)
					.create();
		}
		ZyLog.i("换断网下载", "mDialog="+mDialog);
		mDialog.show();
		MarketAPI.getV2CheckBind(this, this);
	}

	/**
	 * Builds the download descriptor only the first time; later detail responses keep the first
	 * one. The file goes to <external storage>/jx/market/<packagename>.apk, so for example
	 * com.example.game ends up at .../jx/market/com.example.game.apk.
	 */
	private void initDownInfo(HashMap<String, Object> product) {
		if (mDownloadInfo == null) {
			mDownloadInfo = new DownloadInfo();
			// appid and size are parsed as ints, so both must be integer text.
			mDownloadInfo.id = Integer.parseInt((String) product.get("appid"));
			mDownloadInfo.mDownloadUrl = (String) product.get("download_url");
			mDownloadInfo.mTotalSize = Integer.parseInt((String) product.get("size"));
			mDownloadInfo.mVersion = (String) product.get("version_name");
			mDownloadInfo.mCurrentSize = 0;
			mDownloadInfo.mProgressNumber = 0;
			mDownloadInfo.mFilePath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "jx/market"
					+ File.separator + mProduct.get("packagename") + ".apk";
			// 42 is the status that handleDownloadInfo shows with the wait label.
			mDownloadInfo.mStatus = 42;
			mDownloadInfo.mAppName = (String) product.get("name");
			mDownloadInfo.mDescrible = (String) product.get("desc");
			mDownloadInfo.mIconUrl = (String) product.get("icon_url");
			mDownloadInfo.mPackageName = (String) product.get("packagename");
			mDownloadInfo.mfileMD5 = (String) product.get("filemd5");
			// Creates the target directory when it is missing; a failed mkdirs is not reported
			// here.
			String dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
					+ "jx/market" + File.separator;
			File file = new File(dirPath);
			if (!file.exists()) {
				file.mkdirs();
			}
		}
	}


	/**
	 * Ignores surrounding spaces and letter case, so "AB12 " matches "ab12". Returns false when
	 * either hash is null, so a product without filemd5 never passes the install check.
	 */
	private boolean isExpectedMD5(String md5) {
		String expected = mDownloadInfo != null ? mDownloadInfo.mfileMD5 : null;
		return md5 != null && expected != null && md5.trim().equalsIgnoreCase(expected.trim());
	}

	/**
	 * Queues the task, then logs the event, sends downloadReport and notifies observers; the
	 * report's response only shows a toast when the returned appid differs.
	 */
	private void startDownloadAfterReport(){
		ZyLog.d("zt","startDownloadAfterReport addTask");
		mDownloadHelper.addTask(mDownloadInfo.id, mDownloadInfo.mDownloadUrl, new File(mDownloadInfo.mFilePath), DOWNLOAD_ACTION,
				mDownloadInfo.mPackageName, mDownloadInfo.mVersion, mDownloadInfo.mfileMD5, mDownloadInfo.mAppName, mDownloadInfo.mTotalSize,
				mDownloadInfo.mIconUrl)
				.submit(this);
		MobclickAgentUtil.onEventStartDownLoad(mContext, (String) mProduct.get("name"));	
		MarketAPI.downloadReport(mContext, (String) mProduct.get("appid"), (String) mProduct.get("packagename"), this);
		// Observers receive mDownloadInfo itself; this activity's own observerUpData looks only at
		// String objects.
		ObserverManager.getInstance().notifyObserver(mDownloadInfo);
	}
	
	/**
	 * Turns a DownloadHelper record into a button state and label. Progress is location/size as a
	 * whole percent; for example, 2,500,000 of 10,000,000 gives 0.25 and then 25. A size of 0
	 * leaves progress at 0 and avoids the division.
	 */
	private void handleDownloadInfo(final FileInfo info) {
		if (info == null) {
			return;
		}
		int progress = 0;
		long totalSize = info.getSize();
		if (totalSize != 0) {
			long current = info.getDownloadLocation();
			float value = (float) (current * 1.0 / totalSize);
			progress = (int) (value * 100.0f);
		}
		int sta = info.getDownloadStatus();
		ZyLog.d("ztmarket", "======DownloadStatus.status=" + sta + ",progress="+progress);
		// Status 46 sets state 3 and immediately verifies and installs the file named by the
		// record, not mDownloadInfo's path.
		if (sta == 46) {
			ZyLog.d("ztmarket", "======DownloadStatus.COMPLETE===");
			mDownloadProgressButton.setState(3);
			mDownloadProgressButton.setProgressText(progress + "%", 100.0f, true);
			// The dialog is created and shown on the calling thread, while the MD5 of the file is
			// computed on a new thread.
			LoadingDailog dialog=new LoadingDailog.Builder(this)
					.setMessage("Waiting...")
					.setCancelable(true)
					.setCancelOutside(true)
					.create();
			dialog.show();

			new Thread(new Runnable() {
				@Override
				public void run() {
					File file = new File(info.getFilePath());
					if (file.exists()) {
						String md5 = FileMD5.getFileMD5(file);
						if (!isFinishing()) {
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}
						if (isExpectedMD5(md5)) {
							Utils.installApkNoMD5(context, file);
						} else {
							Utils.makeEventToast(context, context.getString(R.string.download_error), false);
						}
					} else {
						if (!isFinishing() && dialog.isShowing()) {
							dialog.dismiss();
						}
						Utils.makeEventToast(context,context.getString(R.string.install_fail_file_not_exist), false);
					}
				}
			}).start();
		} else if (sta == 45) {
			mDownloadProgressButton.setState(2);
			mDownloadProgressButton.setProgressText(getString(R.string.download_supend), progress, true);
		} else if (sta == 44) {
			mDownloadProgressButton.setState(1);
			mDownloadProgressButton.setProgressText(progress + "%", progress, false);
		} else if (sta == 43) {
			mDownloadProgressButton.setState(1);
			mDownloadProgressButton.setProgressText(getString(R.string.download_ready), progress, false);
		} else if (sta == 42) {
			mDownloadProgressButton.setState(1);
			mDownloadProgressButton.setProgressText(getString(R.string.download_wait), progress, false);
		} else {
			mDownloadProgressButton.setState(0);
			mDownloadProgressButton.setProgressText(getString(R.string.click_download), 0f, true);
		}
	}

	/**
	 * Order matters: initDownInfo must run before initDownloadProgressBtn, because checkInstalled
	 * reads mDownloadInfo. The stored record read afterwards overrides checkInstalled's label; for
	 * example, an installed app with a record of 46 shows "100%" instead of the open label.
	 */
	private void initData(Object obj) {
		mProduct = (HashMap<String, Object>) obj;
		MobclickAgentUtil.onEventShowDetail(this, (String) mProduct.get("name"));
		initAppInfo(mProduct);
		initDownInfo(mProduct);
		initDownloadProgressBtn();
		knobEventEncoder.setScrollView(nestedScrollView);
		mFileInfo = mDbHolder.getFileInfo((String) mProduct.get("appid"));
		// A record is used only when its id string equals this product's appid.
		if (mFileInfo != null && mFileInfo.getId().equals((String) mProduct.get("appid"))) {
			int progress = 0;
			long totalSize = mFileInfo.getSize();
			if (totalSize != 0) {
				long current = mFileInfo.getDownloadLocation();
				float value = (float) (current * 1.0 / totalSize);
				progress = (int) (value * 100.0f);
			}
			int status = mFileInfo.getDownloadStatus();
			ZyLog.d("ztmarket", "======initData.status=" + status);
			// Uses the same status mapping as handleDownloadInfo, but status 46 only sets the
			// button and starts no install; 47 and unknown values both reset to state 0.
			switch (status) {
			case 46:
				mDownloadProgressButton.setState(3);
				mDownloadProgressButton.setProgressText(progress + "%", 100.0f, true);
				break;
			case 45:
				mDownloadProgressButton.setState(2);
				mDownloadProgressButton.setProgressText(getString(R.string.download_supend), progress, true);
				break;
			case 44:
				mDownloadProgressButton.setState(1);
				mDownloadProgressButton.setProgressText(progress + "%", progress, false);
				break;
			case 43:
				mDownloadProgressButton.setState(1);
				mDownloadProgressButton.setProgressText(getString(R.string.download_ready), progress, false);
				break;
			case 42:
				mDownloadProgressButton.setState(1);
				mDownloadProgressButton.setProgressText(getString(R.string.download_wait), progress, false);
				break;
			case 47:
				mDownloadProgressButton.setState(0);
				mDownloadProgressButton.setProgressText(getString(R.string.click_download), 0f, true);
				break;
			default:
				mDownloadProgressButton.setState(0);
				mDownloadProgressButton.setProgressText(getString(R.string.click_download), 0f, true);
				break;
			}
		}
		ZyLog.i("jx", "mDownloadInfo=" + mDownloadInfo.toString());

	}

	/**
	 * Updates this screen when any package is installed or removed; only this product's package
	 * changes anything.
	 */
	private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while the activity is finishing or destroyed are ignored.
			if (!isFinishing() && !isDestroyed()) {
				String action = intent.getAction();
				String packageName = intent.getData().getSchemeSpecificPart();
				// Drops the 8 characters of "package:" from the data string; this value is only
				// logged, and packageName drives the handlers.
				String pkgName = intent.getDataString().substring(8);

				ZyLog.d("zt","mInstallReceiver packageName:"+packageName);
				ZyLog.d("zt","mInstallReceiver pkgName:"+pkgName);

				if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
					onInstallAppWithPackageName(packageName);
				} else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
					onRemovedAppWithPackageName(packageName);
				}
			}
		}
	};

	/**
	 * When this product's package is removed, the button returns to state 0 with the download
	 * label and mInstalled becomes false.
	 */
	public void onRemovedAppWithPackageName(String packageName) {
		if (mProduct==null) {
			return;
		} 
		if (!((String) mProduct.get("packagename")).equals(packageName)) {
			return;
		}
		mInstalled = false;
		mDownloadProgressButton.setState(0);
		mDownloadProgressButton.setProgressText(getString(R.string.click_download), 0.0f, true);
	}

	/**
	 * Same check as checkInstalled without the version comparison: a matching upgrade entry gives
	 * the upgrade label, otherwise state 3 with the open label.
	 */
	public void onInstallAppWithPackageName(String packageName) {
		if (mProduct ==null) {
			return ;
		}
		if (!((String) mProduct.get("packagename")).equals(packageName)) {
			return;
		}
		mInstalled = true;
		HashMap<String, UpgradeInfo> upgradeList = DBUtils.queryUpdateProduct(context);
		for (String key : upgradeList.keySet()) {
			UpgradeInfo upgradeInfo = upgradeList.get(key);
			if (Integer.parseInt(upgradeInfo.pid) == Integer.parseInt((String) mProduct.get("appid"))) {
				mDownloadProgressButton.setState(0);
				mDownloadProgressButton.setProgressText(getString(R.string.click_upgrade), 0.0f, true);
				mInstalled = false;
				return;
			}
		}
		ZyLog.d("zt", "onInstallAppWithPackageName:"+ packageName);
		mDownloadProgressButton.setState(3);
		mDownloadProgressButton.setProgressText(getString(R.string.open_app), 0.0f, true);
	}
	
	/**
	 * Registered in mDifferentReceiver's filter; when it arrives, the button returns to state 0
	 * with the download label.
	 */
	public static final String INSTALL_FAIL__ACTION = "install_fail_action";

	/**
	 * The status record is read from an extra keyed by the decimal id; for id 1234 the key is
	 * "1234", and the record's getId must also equal "1234". Any exception while reading it is
	 * caught and printed.
	 */
	private BroadcastReceiver mDifferentReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (isFinishing() || isDestroyed()) {
				return;
			}
			String action = intent.getAction();
			if (DOWNLOAD_ACTION.equals(action)) {
				try {
					if (mDownloadInfo != null) {
						mFileInfo = intent.getParcelableExtra(Long.toString(mDownloadInfo.id));
					}
					if (mFileInfo != null && mDownloadInfo != null) {
						if (mFileInfo.getId().equals(Integer.toString((int) mDownloadInfo.id))) {
							handleDownloadInfo(mFileInfo);
						}
					}
				} catch (Throwable err) {
					err.printStackTrace();
				}
			} else if (INSTALL_FAIL__ACTION.equals(action)) {
				mDownloadProgressButton.setState(0);
				mDownloadProgressButton.setProgressText(getString(R.string.download), 0.0f, true);
			}
		}
	};

	/**
	 * Truncates toward zero; for example, density 1.5 turns 250 dp into 375 px.
	 */
	private int dp2px(int dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dpValue * scale);
	}

	/**
	 * Launches the product's app if it has a launch intent, and logs the start either way.
	 */
	private void onDialogBtnDown() {
		String packagename =  (String) mProduct.get("packagename");
		Intent intent = getPackageManager().getLaunchIntentForPackage(packagename);
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
		MobclickAgentUtil.onEventStartApp(this, (String) mProduct.get("packagename"), (String) mProduct.get("name"));
	}

	/**
	 * Builds a 250 by 240 dp dialog offering open or update; update runs onDownLoadAction with
	 * whatever state the button has then.
	 */
	public void showSelectDialog() {
		dialog = new Dialog(this, R.style.mydialog);
		Window window = dialog.getWindow();
		View layout = mLayoutInflater.inflate(R.layout.update_or_open_layout, null);
		TextView showtip = (TextView) layout.findViewById(R.id.update_showtip);
		showtip.setText(R.string.app_update_tip);
		dialog.setContentView(layout);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.width = dp2px(250); // 宽度
		lp.height = dp2px(240); // 高度
		window.setAttributes(lp);
		Button open = (Button) layout.findViewById(R.id.btn_open);
		Button update = (Button) layout.findViewById(R.id.btn_update);
		open.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Dismisses first, and only while the activity is alive and the dialog is showing,
				// so the action does not run behind an open dialog.
				if (!isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				onDialogBtnDown();
			}
		});
		update.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!isFinishing() && dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				onDownLoadAction();
			}
		});
		dialog.show();
	}



	/**
	 * Each request code is checked in its own if block. Codes 7 and 17 start the download when
	 * status is "0"; otherwise they open V2AccountActivity with the product's id, name and price
	 * and close this screen.
	 */
	@Override
	public void onSuccess(int requestCode, Object response) {
		if (requestCode==7 || requestCode==17) {
			HashMap<String, Object> balanceandbuyRes = (HashMap<String, Object>)response;
			String status  = (String)balanceandbuyRes.get("status");
			if ("0".equals(status)) {
				startDownloadAfterReport();
			} else {
				Intent intent = new Intent(this, V2AccountActivity.class);
				intent.putExtra("product_id", (String) mProduct.get("appid"));
				intent.putExtra("product_name", (String) mProduct.get("name"));
				intent.putExtra("product_price", (String) mProduct.get("price"));
				startActivity(intent);
				Utils.makeEventToast(getApplicationContext(), getString(R.string.alert_no_goods), false);
				MobclickAgentUtil.onEventShowPayPage(this, "no money");
				finish();
			}
		}
		// Proceeds only when status is "0" and phone is neither empty nor the literal "NULL";
		// otherwise the user is sent to V2WeixinOpenActivity. The dialog is dismissed in both
		// cases.
		if (requestCode == MarketAPI.ACTION_V2_CHECK_BIND) {
			HashMap<String,Object> bindResult = (HashMap<String, Object>)response;
			final String status = (String)bindResult.get("status");
			final String mobile = (String)bindResult.get("phone");
			if ("0".equals(status) && !"NULL".equals(mobile) && !TextUtils.isEmpty(mobile)) {
				onDownLoadAction();
			} else {
				startActivity(new Intent(this, V2WeixinOpenActivity.class));
				Utils.makeEventToast(getApplicationContext(), getString(R.string.no_bind_phone), false);
			}
			if (!isFinishing()) {
				if (mDialog != null && mDialog.isShowing()) {
					mDialog.dismiss();
				}
			}
		}
		// The detail response drives all of initData; a null map leaves the screen without product
		// data.
		if (requestCode == MarketAPI.ACTION_GET_PRODUCT_DETAIL) {
			HashMap<String, Object> detail = (HashMap<String, Object>) response;
			if (detail != null) {
				initData(detail);
			}
		}
		// Shows a toast only when the reported appid differs from this product's appid.
		if (requestCode == MarketAPI.ACTION_DOWNLOAD_REPORT) {
			HashMap<String, Object> downreport = (HashMap<String, Object>) response;
			String appid = (String) downreport.get("appid");
			if(!((String)mProduct.get("appid")).equals(appid)){
				Utils.makeEventToast(getApplicationContext(), getString(R.string.download_error), false);
			}
		}
	}

	@Override
	public void onError(int requestCode, int errorCode) {
		// Every failed request, whatever its code, shows the numeric error code as a toast and
		// closes the bind-check dialog if it is open.
		Utils.makeEventToast(getApplicationContext(), errorCode + "", false);
		if (!isFinishing()) {
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void observerUpData(Object object) {
		if (object instanceof  String){
			if ("PayActivityFinished".equals(object)){
			}
		}
	}
}
