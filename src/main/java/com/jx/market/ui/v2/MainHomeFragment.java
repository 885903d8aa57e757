/*
 * Runs the recommended-apps home screen: a paged product list, an optional banner header,
 * pull-to-refresh and load-more. onSuccess hands each product-list reply to SyncThread's looper.
 * That looper takes out the rows and the next page index and posts them as message 1 to mHandler,
 * which was created on the thread that built the fragment. mHandler clears the rows when the
 * requested index is 0, appends the new rows and stores the next index. Ad-list replies build the
 * banner header directly. mNextPageIndex is the shared paging state: refresh resets it to 0,
 * load-more reuses it, and a next page of 0 means no more data.
 */
package com.jx.market.ui.v2;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.LibaoDownload;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.KalleCustomConfiguration;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.PayActivityV2;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.v2.adapter.HomeRecyclerAdapter;
import com.jx.market.ui.v2.util.GlideImageLoader;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.v2.util.V2Utils;
import com.jx.market.ui.v2.view.banner.Banner;
import com.jx.market.ui.v2.view.banner.listener.OnBannerListener;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainHomeFragment extends Fragment implements ApiAsyncTask.ApiRequestListener {
    private Context mContext;
    private Activity mActivity;
    SwipeMenuRecyclerView recyclerView;
    HomeRecyclerAdapter homeRecyclerAdapter;
    SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // isCircleScreen picks the round-screen or the standard layout; both must contain the ids
        // that initView looks up.
        View view = inflater.inflate(MyApplication.getInstance().isCircleScreen()?R.layout.v2_fragment_main_home_circle:R.layout.v2_fragment_main_home, container, false);
        ZyLog.i("换断网下载","进入推荐页面");
        initView(view);
        // The sync thread starts before the first request, because onSuccess passes product-list
        // replies to its handler.
        mSynThread = new SyncThread();
        mSynThread.start();
        initLister();
        requstAdv();
        requstData();
        // The receiver is registered on the application context from getContext and removed in
        // onDestroyView, so each created view registers once and unregisters once.
        registerReceivers();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mActivity = (Activity) context;
    }

    /**
     * Returns the application context, not the host. The receiver is registered and unregistered
     * on this same context, while showLibao and orderData use mContext from onAttach.
     */
    @Override
    public Context getContext() {
        return MyApplication.getInstance().getApplicationContext();
    }

    public View getScrollView(){
        return recyclerView;
    }

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only added and removed packages redraw the list; a changed-package broadcast also
            // passes the filter but is ignored here.
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (homeRecyclerAdapter != null) {
                    homeRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceiver();
        // The sync thread started in onCreateView ends with the view.
        if (mSynThread.handler != null) {
            // Quitting the looper lets SyncThread's Looper.loop return, so the thread finishes its
            // run method.
            mSynThread.handler.getLooper().quit();
        }
    }

    private static final int INTERVAL = 2000;
    private long mExitTime;
    /**
     * Two calls within INTERVAL count as an exit. The first call shows a toast and stamps
     * mExitTime; a second call within 2000 ms finishes the host activity. Example: calls at t=0
     * and t=1500 exit, while calls at t=0 and t=2500 only show the toast twice.
     */
    private void exitApp() {
        if ((System.currentTimeMillis() - mExitTime) > INTERVAL) {
            Utils.makeEventToast(getContext(), getString(R.string.click_again_to_exit_app), false);
            mExitTime = System.currentTimeMillis();
        } else {
            getActivity().finish();
        }
    }

    private void registerReceivers() {
        IntentFilter appFilter = new IntentFilter();
        appFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        appFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        appFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry package: URIs, so without this data scheme the filter would
        // match none of them.
        appFilter.addDataScheme("package");
        getContext().registerReceiver(mInstallReceiver, appFilter);
    }

    //注销
    private void unregisterReceiver() {
        getContext().unregisterReceiver(mInstallReceiver);
    }

    /**
     * Page index for the next product request. 0 asks for the first page; after each reply it
     * holds the server's next_page, which is 0 when no pages remain.
     */
    int mNextPageIndex = 0;
    private void requstData() {
        MarketAPI.getProductList(getContext(), this, mNextPageIndex, "0", 0);
    }

    private void requstAdv() {
        MarketAPI.getV2AdvList(getContext(), this);
    }

    private void setRefresh(boolean flag) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(flag);
        }
    }

    private void initView(View view) {
        View storeNameLayout = view.findViewById(R.id.story_cate_username_tv);
        storeNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), V2SearchAppsActivity.class);
                startActivity(intent);
            }
        });
        recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.recycler_view);
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(homeRecyclerAdapter);
        // Load-more asks for mNextPageIndex as the last reply left it. Pull-to-refresh below first
        // resets it to 0, so mHandler clears the old rows.
        recyclerView.useDefaultLoadMore();
        recyclerView.setLoadMoreListener(new SwipeMenuRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                requstData();
            }
        });

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mNextPageIndex = 0;
                requstData();
            }
        });
        // The spinner shows from the start to cover the first requests made in onCreateView.
        refreshLayout.setRefreshing(true);
    }

    /**
     * Builds the banner header from the ad list. Each entry's adimg becomes one slide, in list
     * order, so the clicked position maps straight back to the same entry in data.
     */
    private void setHeader(RecyclerView recyclerView, ArrayList<HashMap<String, Object>> data) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.v2_home_item_adv, recyclerView, false);
        List<String> images = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            images.add((String) data.get(i).get("adimg"));
        }
        Banner banner = (Banner) header.findViewById(R.id.banner);
        banner.setImageLoader(new GlideImageLoader());
        banner.setImages(images);
        banner.start();
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                if (V2Utils.isFastClick()) {
                    HashMap<String, Object> adv = data.get(position);
                    ZyLog.i("换断网下载","data.get(position)="+data.get(position));
                    String adtype = (String) adv.get("type");
                    // Type "3" holds the name of an activity class in this app's package and "2"
                    // holds a web page URL; any other type opens the product detail screen with
                    // the whole ad map.
                    if ("3".equals(adtype)) {
                        String classname = (String) adv.get("url");
                        Intent intent = new Intent();
                        intent.setClassName(getContext().getPackageName(), classname);
                        startActivity(intent);
                        MobclickAgentUtil.onEventShowAdvOther(getContext(), classname);
                    } else if ("2".equals(adtype)) {
                        String weburl = (String) adv.get("url");
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("url", weburl);
                        startActivity(intent);
                        MobclickAgentUtil.onEventShowAdvWeb(getContext(), weburl);
                    } else {
                        Intent intent = new Intent(getContext(), ProductDetailActivityV3.class);
                        // HashMap is Serializable, so the whole ad map can be passed as the detail
                        // extra.
                        intent.putExtra("extra.product.detail", adv);
                        startActivity(intent);
                        MobclickAgentUtil.onEventShowAdvDetail(getContext(), (String) adv.get("appid"));
                    }
                }
            }
        });
        homeRecyclerAdapter.setHeaderView(header);
    }

    private void initLister() {
        homeRecyclerAdapter.setOnItemClickListener(new HomeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, HashMap<String, Object> data) {
                // Goes on only when V2Utils.isFastClick returns true, and ignores rows whose data
                // is null.
                if (data != null && V2Utils.isFastClick()) {
                    Intent intent = new Intent(getContext(), ProductDetailActivityV3.class);
                    ZyLog.i("换断网下载","data="+data);
                    intent.putExtra("extra.product.detail", data);
                    startActivity(intent);
                }
            }
        });
    }

    private SyncThread mSynThread;

    /**
     * A background looper thread that unpacks product-list replies. It reads product_list and
     * next_page, which default to null and 0, and answers each message 0 with message 1 to
     * mHandler.
     */
    class SyncThread extends Thread {
        public Handler handler;

        public void run() {// 此方法已经是在子线程中运行了，消息接收后，在此进行消息处理
            Looper.prepare();
            // handler is assigned inside run, after Looper.prepare, so it stays null until the
            // thread has started running.
            handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0 && msg.obj instanceof HashMap) {
                        HashMap<String, Object> result = (HashMap<String, Object>) msg.obj;
                        ArrayList<HashMap<String, Object>> product_list = null;
                        int next_page = 0;
                        if (result.get("product_list") != null) {
                            product_list = (ArrayList<HashMap<String, Object>>) result
                                    .get("product_list");
                        }
                        // A missing or empty list is still passed on, so mHandler ends the
                        // refresh or load-more for that response.
                        if (result.get("next_page") != null) {
                            // next_page must be an Integer in the map; any other type throws
                            // ClassCastException on this thread.
                            next_page = (Integer) result.get("next_page");
                        }
                        Message reply = new Message();
                        reply.what = 1;
                        reply.arg1 = next_page;
                        reply.obj = product_list;
                        mHandler.sendMessage(reply);
                    }
                }
            };
            Looper.loop();
        }
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // This check uses the index of the page that was just requested, before it is
                    // overwritten, so only a first-page reply clears the old rows. Example:
                    // refresh sets 0, and a reply with next_page 2 clears, appends and stores 2.
                    // Load-more then asks for page 2 and its rows are appended.
                    if (mNextPageIndex == 0) {
                        homeRecyclerAdapter.clearData();
                    }
                    ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) msg.obj;
                    if (list != null) {
                        homeRecyclerAdapter.addData(list);
                        homeRecyclerAdapter.notifyDataSetChanged();
                    }
                    boolean isEmpty = (list == null || list.isEmpty());
                    mNextPageIndex = msg.arg1;
                    //参数一：是否是空数据。参数二：是否还有更多数据
                    recyclerView.loadMoreFinish(isEmpty, mNextPageIndex != 0);
                    setRefresh(false);
                    break;
            }
        }
    };

    /**
     * Sorts products into three groups, in this order: installed apps with a pending update, apps
     * not installed, then installed apps without an update. Within each group the rows keep their
     * order from messyData. Example: [A installed with update, B not installed, C installed]
     * becomes [A, B, C]. Each pid and appid must parse as an integer.
     */
    private ArrayList<HashMap<String, Object>> orderData(ArrayList<HashMap<String, Object>> messyData) {
        Log.i("推荐排序", "orderData messyData=" + messyData);
        ArrayList<HashMap<String, Object>> tempData = new ArrayList<HashMap<String, Object>>();
        HashMap<String, UpgradeInfo> updateApps = DBUtils.queryUpdateProduct(
                mContext);
        Log.i("推荐排序", "orderData 11111111111 messyData=" + messyData);
        for (int i = 0; i < messyData.size(); i++) {
            if (AppItem.isAvilible(mContext,
                    (String) messyData.get(i).get(
                            "packagename"))) {
                // Rows are matched by number, comparing the update record's pid with the product's
                // appid; package names are not compared here.
                for (String pname : updateApps.keySet()) {
                    if (Integer.parseInt(updateApps.get(pname).pid) ==
                            Integer.parseInt((String)
                                    messyData.get(i).get(
                                            "appid"))) {
                        tempData.add(messyData.get(i));
                    }
                }
            }
        }
        Log.i("推荐排序", "orderData 222222222 messyData=" + messyData);
        for (int i = 0; i < messyData.size(); i++) {
            if (!AppItem.isAvilible(mContext,
                    (String) messyData.get(i).get(
                            "packagename"))) {
                tempData.add(messyData.get(i));
            }
        }
        Log.i("推荐排序", "orderData 333333333 messyData=" + messyData);
        for (int i = 0; i < messyData.size(); i++) {
            if (AppItem.isAvilible(mContext,
                    (String) messyData.get(i).get(
                            "packagename"))) {
                boolean hasUpdate = false;

                for (String pname : updateApps.keySet()) {
                    if (Integer.parseInt(updateApps.get(pname).pid) ==
                            Integer.parseInt((String)
                                    messyData.get(i).get(
                                            "appid"))) {
                        hasUpdate = true;
                    }
                }
                if (!hasUpdate) {
                    tempData.add(messyData.get(i));
                }
            }
        }
        Log.i("推荐排序", "orderData tempData=" + tempData);
        return tempData;
    }

    @Override
    public void onSuccess(int reqType, Object data) {
        // An empty product list is parsed as null; mHandler ends the load as for a page with no
        // products.
        if (data == null && reqType == MarketAPI.ACTION_GET_PRODUCT_LIST) {
            // The empty list goes straight to mHandler, skipping SyncThread, with next page 0.
            // mHandler then ends load-more with no more data, stops the spinner, and clears the
            // rows if the first page was requested.
            mHandler.obtainMessage(1, 0, 0, new ArrayList<HashMap<String, Object>>()).sendToTarget();
        }
        if (data instanceof HashMap) {
            switch (reqType) {
                case MarketAPI.ACTION_GET_PRODUCT_LIST:
                    Message reply = new Message();
                    reply.what = 0;
                    reply.obj = data;
                    // Parsing moves to SyncThread, and the result comes back to mHandler as
                    // message 1.
                    mSynThread.handler.sendMessage(reply);
                    break;
                case MarketAPI.ACTION_V2_GET_ADVLIST:
                    if (data instanceof HashMap) {
                        HashMap<String, Object> result = (HashMap<String, Object>) data;
                        if (result != null) {
                            if(result.get("list") != null) {
                                ArrayList<HashMap<String, Object>> list = (ArrayList<HashMap<String, Object>>) result.get("list");
                                if(list!=null && list.size()>0) {
                                    // Only a non-empty ad list builds a header; otherwise the list
                                    // shows without a banner.
                                    setHeader(recyclerView, list);
                                }
                            }
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onError(int reqType, int errorType) {
        // Only a failed product list ends load-more; a failed ad list just stops the spinner and
        // may show a toast.
        if (reqType == MarketAPI.ACTION_GET_PRODUCT_LIST) {
            // The index is left as it was, so the next load-more asks for the failed page again.
            recyclerView.loadMoreFinish(false, mNextPageIndex != 0);
        }
        setRefresh(false);
        if (!NetworkType.isConnectTONetWork(getContext())) {
            Utils.makeEventToast(getContext(),
                    getString(R.string.no_network), false);
        }
    }

    /**
     * 购买整包
     */
    private void showLibao() {
        // Looks up the package offer for the session's company. Only an offer with a positive
        // price and a home value of 1 leads to a request.
        final LibaoDownload libaoDownloadInfo = MyApplication.getInstance().getLibaoDownload(Session.get(getContext()).getJxCompany());
        if (libaoDownloadInfo == null) {
            return;
        }
        if (libaoDownloadInfo != null && libaoDownloadInfo.getPrice() > 0 && libaoDownloadInfo.getHome() == 1) {
            String appliUrl = libaoDownloadInfo.getActiveurl();
            // An empty activation URL falls back to a fixed pay-URL endpoint.
            if (TextUtils.isEmpty(appliUrl)) {
                appliUrl = "http://market.example/market/game/getpayurl";
            }
            String libaoDownload_url = appliUrl + "?money=" + libaoDownloadInfo.getPrice() + "&cost="
                    + libaoDownloadInfo.getCost() + "&product=com.jx.market&productname="
                    + Session.get(getContext()).getAppName() + "&prop=" + libaoDownloadInfo.getName() + "&cpparam="
                    + libaoDownloadInfo.getId() + "&cpname=" + Session.get(getContext()).getJxCompany() + "&imei="
                    + Session.get(getContext()).getIMEI() + "&model=" + Build.MODEL + "&imsi="
                    + DeviceUtil.getDeviceIMSI(getContext()) + "&repeat=0&uid=" + Session.get(getContext()).getUid()
                    + "&watchuid=" + MyApplication.getInstance().getWatch_uid() + "&sdkver=105";
            // Uri.encode keeps the listed characters as they are, so separators such as ?, & and =
            // stay part of the URL structure while the rest of each value is percent-encoded.
            String purchaseVipUrlEn = Uri.encode(libaoDownload_url, "-![.:/,%?&=]");
            KalleCustomConfiguration.getKalle(purchaseVipUrlEn, new KalleCustomConfiguration.ObjectCallback() {
                @Override
                public void onSuccess(String response) {
                    ZyLog.d("zt", "buyLibao onSuccess:" + response);
                    try {
                        JSONObject timeJson = new JSONObject(response);
                        int ret = timeJson.getInt("ret");
                        // Only ret 0 opens PayActivityV2 with the returned url. Any other ret does
                        // nothing, and JSON that fails to parse is only printed.
                        if (ret == 0) {
                            String url = timeJson.optString("url");
                            Intent intent = new Intent(mContext, PayActivityV2.class);
                            Bundle mBundle = new Bundle();
                            mBundle.putString("title", libaoDownloadInfo.getPaytitle());
                            mBundle.putString("name", libaoDownloadInfo.getPaydesc());
                            mBundle.putString("pay_url", url);
                            intent.putExtras(mBundle);
                            mContext.startActivity(intent);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                @Override
                public void onFailed(String errorMessage) {
                    ZyLog.d("zt", "buyLibao onFailed:" + errorMessage);
                    // A failed request shows its error message as a toast.
                    Utils.makeEventToast(mContext, errorMessage, false);
                }
            });
        }
    }

}
