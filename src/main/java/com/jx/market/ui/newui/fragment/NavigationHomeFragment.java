/*
 * Shows the market's home screen: a category TabLayout, a paged RecyclerView of products with ads
 * mixed in, pull-to-refresh and load-more. onCreateView requests the ad list and the category
 * menu, and the category reply rebuilds the tabs through mHandler. Selecting a tab resets paging
 * and asks for the first page of that category. Product-list replies pass through the SyncThread
 * worker's Looper to mHandler, while custom-category replies are handled inside onSuccess. Both
 * paths clear the adapter on page 0, splice in ads from mAdvList and advance mNextPageIndex. A
 * package broadcast receiver redraws the list when apps are installed or removed.
 */
package com.jx.market.ui.newui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.DeviceUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.v2.V2SearchAppsActivity;
import com.jx.market.ui.v2.WebViewActivity;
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

/**
 * 首页栏目
 */
public class NavigationHomeFragment extends Fragment implements ApiAsyncTask.ApiRequestListener {

    SwipeMenuRecyclerView recyclerView;
    HomeRecyclerAdapter homeRecyclerAdapter;
    SwipeRefreshLayout refreshLayout;

    /**
     * Page number sent with the next product request. 0 means the first page, so a reply arriving
     * while it is 0 replaces the adapter's data instead of appending to it.
     */
    int mNextPageIndex = 0;

    /**
     * Category of the selected tab. 0 is the first tab and is served by getProductList; any other
     * value is a category id and is served by getV2Customapps.
     */
    int cateid = 0;

    private SyncThread mSynThread;

    /**
     * Category entries from the category menu reply. Entry i is shown as tab i+1, because tab 0 is
     * the fixed recommendation tab.
     */
    private ArrayList<HashMap<String, Object>> mCateDataSource = new ArrayList<HashMap<String, Object>>();
    /**
     * Ads spliced into product pages. The list is replaced only when a non-empty ad list arrives,
     * so an empty reply keeps the previous ads.
     */
    private ArrayList<HashMap<String, Object>> mAdvList = new ArrayList<HashMap<String, Object>>();
    /**
     * Round-robin cursor into mAdvList. It carries over across pages so later pages continue the
     * ad rotation, and it is reset to 0 whenever paging restarts.
     */
    private int mAdvAddIndex = 0;

    private TabLayout tabLayout;
    /**
     * Host context saved in onAttach. orderData uses it, while most other calls go through the
     * overridden getContext.
     */
    private Context mContext;

    public SwipeMenuRecyclerView getRecyclerView() {
        return recyclerView;
    }

    public void setRecyclerView(SwipeMenuRecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_fragment_main_home, container, false);
        ZyLog.i("换断网下载","NavigationHomeFragment");
        initView(view);
        // The worker thread is started before any request goes out, because product-list replies
        // are forwarded to its handler.
        mSynThread = new SyncThread();
        mSynThread.start();
        initLister();
        requstAdv();
        // No product page is requested here. The first page is loaded once the category reply
        // rebuilds the tabs and the first tab gets selected.
        requstCategory();
        registerReceivers();
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
    }

    /**
     * Returns the application context instead of the host. Receiver registration, intents and API
     * calls all use it, so they do not depend on the fragment being attached.
     */
    @Override
    public Context getContext() {
        return MyApplication.getInstance().getApplicationContext();
    }

    public View getScrollView() {
        return recyclerView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        unregisterReceiver();
        // The view's worker thread ends with it; onCreateView starts a new one.
        if (mSynThread.handler != null) {
            mSynThread.handler.getLooper().quit();
        }
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry the package name as a package: URI, so without this data scheme
        // the filter would match none of them.
        filter.addDataScheme("package");
        getContext().registerReceiver(mInstallReceiver, filter);
    }

    private void unregisterReceiver() {
        getContext().unregisterReceiver(mInstallReceiver);
    }

    private void requstCategory() {
        MarketAPI.getV2CategoryMenu(getContext(), this);
    }

    /**
     * Picks the endpoint from cateid and sends mNextPageIndex, so callers set both of them before
     * calling this.
     */
    private void requstData() {
        ZyLog.i("换断网下载","cateid="+cateid+",mNextPageIndex="+mNextPageIndex);
        if (cateid == 0) {
            MarketAPI.getProductList(getContext(), this, mNextPageIndex, "0", 0);
        } else {
            MarketAPI.getV2Customapps(getContext(), this, mNextPageIndex, cateid);
        }
    }

    private void requstAdv() {
        MarketAPI.getV2AdvList(getContext(), this);
    }

    private void setRefresh(final boolean bEnable) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(bEnable);
        }
    }

    /**
     * Builds the search entry, the tab strip, the recycler with load-more, and pull-to-refresh. It
     * must run before initLister, which needs homeRecyclerAdapter.
     */
    private void initView(View view) {
        view.findViewById(R.id.story_cate_username_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent();
                i.setClass(getContext(), V2SearchAppsActivity.class);
                startActivity(i);
            }
        });
        tabLayout = (TabLayout) view.findViewById(R.id.tablayout);
        recyclerView = view.findViewById(R.id.recycler_view);
        homeRecyclerAdapter = new HomeRecyclerAdapter(getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(homeRecyclerAdapter);

        recyclerView.useDefaultLoadMore();
        // Load-more asks for mNextPageIndex, which the previous reply has already advanced.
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
                // If the categories never loaded, a refresh retries the category menu, whose reply
                // rebuilds the tabs. Otherwise the refresh reloads page 0 of the current tab.
                if (mCateDataSource.size() == 0) {
                    requstCategory();
                } else {
                    mAdvAddIndex = 0;
                    mNextPageIndex = 0;
                    requstData();
                }
            }
        });

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int nIndex = tab.getPosition();
                int len = mCateDataSource.size();
                // Tab 0 maps to cateid 0. Tab n reads mCateDataSource[n-1], so tab positions must
                // stay in step with the category list that mHandler built them from.
                if (nIndex >= 0) {
                    if (len >= 0) {
                        if (nIndex == 0) {
                            cateid = 0;
                        } else {
                            HashMap<String, Object> map = mCateDataSource.get(nIndex - 1);
                            if (map != null) {
                                String sValue = (String) map.get("id");
                                if (!TextUtils.isEmpty(sValue)) {
                                    // Integer.valueOf throws if the id is not numeric. An empty id
                                    // leaves cateid at its previous value.
                                    cateid = Integer.valueOf(sValue);
                                }
                            }
                        }
                        // A tab switch restarts both paging and ad rotation, so the new category
                        // starts on page 0 with the first ad.
                        mAdvAddIndex = 0;
                        mNextPageIndex = 0;
                        requstData();
                        refreshLayout.setRefreshing(true);
                    }
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Builds a Banner header from the ad maps' adimg URLs and installs it on the adapter. The
     * click position indexes back into the same data list, so the image order must match the data
     * order.
     */
    private void setHeader(RecyclerView view, final ArrayList<HashMap<String, Object>> data) {
        View header = LayoutInflater.from(getContext()).inflate(R.layout.v2_home_item_adv, view, false);
        List<String> imagePaths = new ArrayList<>();
        for (int i = 0; i < data.size(); i++) {
            HashMap<String, Object> hashMap = data.get(i);
            String url = (String) hashMap.get("adimg");
            imagePaths.add(url);
        }
        Banner banner = (Banner) header.findViewById(R.id.banner);
//设置图片加载器
        banner.setImageLoader(new GlideImageLoader());
//设置图片网址或地址的集合
        banner.setImages(imagePaths);
//banner设置方法全部调用完毕时最后调用
        banner.start();
//banner图片点击监听
        banner.setOnBannerListener(new OnBannerListener() {
            @Override
            public void OnBannerClick(int position) {
                // isFastClick gates the handler, so a click is acted on only when that check
                // passes.
                if (V2Utils.isFastClick()) {
                    HashMap<String, Object> map = data.get(position);
                    ZyLog.i("换断网下载", "data.get(position)=" + data.get(position));
                    String sType = (String) map.get("type");
                    // Type "3" treats url as an activity class name inside this app's own package.
                    // Type "2" opens it in WebViewActivity. Any other type opens the product
                    // detail screen with the whole map.
                    if ("3".equals(sType)) {
                        //打开程序
                        String dest = (String) map.get("url");
                        Intent intent = new Intent();
                        intent.setClassName(getContext().getPackageName(), dest);
                        startActivity(intent);
                        MobclickAgentUtil.onEventShowAdvOther(getContext(), dest);
                    } else if ("2".equals(sType)) {
                        Session session = Session.get(getContext());
                        String url = (String) map.get("url");
                        // 替换链接中的占位参数
                        String dest = url.replace("$company$", session.getJxCompany());
                        dest = dest.replace("$os$", "android" + DeviceUtil.getDeviceSystemSDKVersion());
                        dest = dest.replace("$package$", getContext().getPackageName());
                        // $version$ and $appVerno$ are both replaced by the same fixed number, not
                        // a value read at runtime.
                        dest = dest.replace("$version$", String.valueOf(136));
                        dest = dest.replace("$appVerno$", String.valueOf(136));
                        dest = dest.replace("$deviceImei$", session.getIMEI());
                        // The current time in milliseconds makes each opened URL differ from the
                        // previous one.
                        dest = dest.replace("$nonce$", System.currentTimeMillis() + "");
                        dest = dest.replace("$watchId$", MyApplication.getInstance().getWatch_uid() + "");
                        Intent intent = new Intent(getContext(), WebViewActivity.class);
                        intent.putExtra("url", dest);
                        startActivity(intent);
                        // The analytics event records the URL before substitution, not the
                        // expanded one.
                        MobclickAgentUtil.onEventShowAdvWeb(getContext(), url);
                    } else {
                        Intent intent = new Intent(getContext(), ProductDetailActivityV3.class);
                        intent.putExtra("extra.product.detail", map);
                        startActivity(intent);
                        MobclickAgentUtil.onEventShowAdvDetail(getContext(), (String) map.get("appid"));
                    }
                }
            }
        });
        homeRecyclerAdapter.setHeaderView(header);
    }

    private void initLister() {
        // List items fall into two kinds. Entries whose requestMethod is ACTION_V2_GET_ADVLIST are
        // dispatched by their ad type, the same way as banner clicks; any other entry opens its
        // product detail.
        homeRecyclerAdapter.setOnItemClickListener(new HomeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, HashMap<String, Object> map) {
                if (map != null) {
                    if (V2Utils.isFastClick()) {
                        String strRequestMethod = (String) map.get("requestMethod");
                        if ("ACTION_V2_GET_ADVLIST".equals(strRequestMethod)) {
                            String sType = (String) map.get("type");
                            if ("3".equals(sType)) {
                                //打开程序
                                String dest = (String) map.get("url");
                                Intent intent = new Intent();
                                intent.setClassName(getContext().getPackageName(), dest);
                                startActivity(intent);
                                MobclickAgentUtil.onEventShowAdvOther(getContext(), dest);
                            } else if ("2".equals(sType)) {
                                // Unlike the banner handler, this path opens the ad URL as stored,
                                // with no placeholder substitution.
                                Session.get(getContext());
                                String dest = (String) map.get("url");
                                Intent intent = new Intent(getContext(), WebViewActivity.class);
                                intent.putExtra("url", dest);
                                startActivity(intent);
                                MobclickAgentUtil.onEventShowAdvWeb(getContext(), dest);
                            } else {
                                Intent intent = new Intent(getContext(), ProductDetailActivityV3.class);
                                intent.putExtra("extra.product.detail", map);
                                startActivity(intent);
                                MobclickAgentUtil.onEventShowAdvDetail(getContext(), (String) map.get("appid"));

                            }
                        } else {
                            Intent intent = new Intent(getContext(), ProductDetailActivityV3.class);
                            intent.putExtra("extra.product.detail", map);
                            startActivity(intent);
                        }
                    }
                }
            }
        });
    }

    /**
     * Reorders a product list into three groups, each keeping its original order: installed apps
     * with a pending upgrade, then apps not installed, then installed apps with no upgrade. For
     * example, A (installed, upgrade), B (not installed), C (installed, no upgrade), D (not
     * installed) comes out as A, B, D, C.
     */
    private ArrayList<HashMap<String, Object>> orderData(ArrayList<HashMap<String, Object>> data) {
        ArrayList<HashMap<String, Object>> mProductEntityArrayList = new ArrayList<>();
        // Pending upgrades from the local database. Each entry's pid is matched against a
        // product's appid.
        HashMap<String, UpgradeInfo> list = DBUtils.queryUpdateProduct(mContext);
        for (int i = 0; i < data.size(); i++) {
            boolean isExistingApk = AppItem.isAvilible(mContext, (String) data.get(i).get("packagename"));
            if (isExistingApk) {
                for (String key : list.keySet()) {
                    // Both pid and appid must parse as integers, or Integer.parseInt throws
                    // NumberFormatException.
                    if (Integer.parseInt(list.get(key).pid) == Integer.parseInt((String) data.get(i).get("appid"))) {
                        mProductEntityArrayList.add(data.get(i));
                    }
                }
            }
        }
        // The second pass collects the apps that are not installed.
        for (int i = 0; i < data.size(); i++) {
            boolean isExistingApk = AppItem.isAvilible(mContext, (String) data.get(i).get("packagename"));
            if (!isExistingApk) {
                mProductEntityArrayList.add(data.get(i));
            }
        }
        // The third pass collects installed apps that have no matching upgrade entry.
        for (int i = 0; i < data.size(); i++) {
            boolean isExistingApk = AppItem.isAvilible(mContext, (String) data.get(i).get("packagename"));
            if (isExistingApk) {
                boolean isUpate = false;
                for (String key : list.keySet()) {
                    if (Integer.parseInt(list.get(key).pid) == Integer.parseInt((String) data.get(i).get("appid"))) {
                        isUpate = true;
                    }
                }
                if (!isUpate) {
                    mProductEntityArrayList.add(data.get(i));
                }
            }
        }
        return mProductEntityArrayList;
    }

    @Override
    public void onSuccess(int nRequestCode, Object classRespondBean) {
        // An empty page is parsed as null; mHandler ends the load as for a page with no products.
        if (classRespondBean == null && (MarketAPI.ACTION_GET_PRODUCT_LIST == nRequestCode || MarketAPI.ACTION_V2_GET_CUSTOMAPPS == nRequestCode)) {
            mHandler.obtainMessage(1, 0, 0, new ArrayList<HashMap<String, Object>>()).sendToTarget();
        }
        // Only HashMap replies are handled below. A null reply is covered by the step above, and
        // any other reply type is ignored.
        if (classRespondBean instanceof HashMap) {
            if (MarketAPI.ACTION_GET_PRODUCT_LIST == nRequestCode) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) classRespondBean;
                Message msg = new Message();
                msg.what = 0;
                msg.obj = hashMap;
                // Product-list pages take a detour through the worker thread, which forwards the
                // extracted list to mHandler as a what==1 message.
                mSynThread.handler.sendMessage(msg);
            } else if (MarketAPI.ACTION_V2_GET_CUSTOMAPPS == nRequestCode) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) classRespondBean;
                ArrayList<HashMap<String, Object>> mProductEntityArrayList = new ArrayList<HashMap<String, Object>>();
                ArrayList<HashMap<String, Object>> newDatas = (ArrayList<HashMap<String, Object>>) hashMap.get("product_list");
                if (newDatas != null && newDatas.size() != 0) {
                    // mNextPageIndex still holds the page that was just requested, so 0 here means
                    // this is a first page and the old rows are dropped.
                    if (mNextPageIndex == 0) {
                        homeRecyclerAdapter.clearData();
                    }
                    for (int i = 0; i < newDatas.size(); i++) {
                        mProductEntityArrayList.add(newDatas.get(i));
                    }
                    // Inserts an ad at every fifth position, and each inserted ad counts toward
                    // the next five. For example, 12 products become 14 rows, with ads at indices
                    // 5 and 10. With exactly 5 products the loop does not run, so no ad is added.
                    if (mProductEntityArrayList.size() >= 5 && mAdvList.size() > 0) {
                        for (int i = 5; i < mProductEntityArrayList.size(); i += 5) {
                            if (mAdvAddIndex >= mAdvList.size()) {
                                mAdvAddIndex = 0;
                            }
                            mProductEntityArrayList.add(i, mAdvList.get(mAdvAddIndex));
                            mAdvAddIndex++;
                        }
                    }
                    homeRecyclerAdapter.addData(mProductEntityArrayList);
                    homeRecyclerAdapter.notifyDataSetChanged();
                }
                // An empty or missing product_list tells the recycler there is nothing more to
                // load.
                boolean hasNoMore = newDatas == null || newDatas.isEmpty();
                // If next_page is absent, mNextPageIndex keeps its old value. The product-list
                // path instead treats an absent next_page as 0.
                if (hashMap.get("next_page") != null) {
                    mNextPageIndex = (int) hashMap.get("next_page");
                }
                // A nonzero next page keeps load-more enabled, while 0 turns it off.
                recyclerView.loadMoreFinish(hasNoMore, mNextPageIndex == 0 ? false : true);
                setRefresh(false);
            } else if (MarketAPI.ACTION_V2_GET_ADVLIST == nRequestCode) {
                if (classRespondBean instanceof HashMap) {
                    HashMap<String, Object> hashMap = (HashMap<String, Object>) classRespondBean;
                    ArrayList<HashMap<String, Object>> mTagItemEntities = null;
                    if (hashMap.get("list") != null) {
                        mTagItemEntities = (ArrayList<HashMap<String, Object>>) hashMap.get("list");
                        if (mTagItemEntities != null && mTagItemEntities.size() > 0) {
                            // The old list is cleared before the field is pointed at the new reply
                            // list.
                            mAdvList.clear();
                            mAdvList = mTagItemEntities;
                        }
                    }
                }
            } else if (MarketAPI.ACTION_V2_GET_CATEGORYMENU == nRequestCode) {
                HashMap<String, Object> hashMap = (HashMap<String, Object>) classRespondBean;
                ArrayList<HashMap<String, Object>> mTagItemEntities = (ArrayList<HashMap<String, Object>>) hashMap.get("list");
                // An empty or missing category list leaves the existing tabs as they are, but the
                // refresh spinner is still stopped.
                if (null != mTagItemEntities && mTagItemEntities.size() != 0) {
                    mCateDataSource.clear();
                    mCateDataSource = mTagItemEntities;
                    // Tab rebuilding goes through mHandler as a what==0 message.
                    mHandler.sendEmptyMessage(0);
                }
                setRefresh(false);
            }
        }
    }

    @Override
    public void onError(int nRequestCode, int nErrorCode) {
        setRefresh(false);
        // A failed page ends the load; another scroll to the end asks for the same page again.
        if (MarketAPI.ACTION_GET_PRODUCT_LIST == nRequestCode || MarketAPI.ACTION_V2_GET_CUSTOMAPPS == nRequestCode) {
            recyclerView.loadMoreFinish(false, mNextPageIndex != 0);
        }
        // A failed request shows a toast only when there is no network connection.
        if (!NetworkType.isConnectTONetWork(getContext())) {
            Utils.makeEventToast(getContext(), getString(R.string.no_network), false);
        }
    }

    /**
     * Worker thread with its own Looper. handler is only assigned once run() executes on this
     * thread. A product_list, empty or not, is passed on to mHandler.
     */
    class SyncThread extends Thread {
        /**
         * Assigned from the worker thread inside run() and read by onSuccess and onDestroyView on
         * other threads.
         */
        public Handler handler;

        @Override
        public void run() {
            Looper.prepare();
            // Created after Looper.prepare, so this Handler is bound to the worker's own Looper
            // and its messages run on this thread.
            handler = new Handler() {

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        if (msg.obj instanceof HashMap) {
                            HashMap<String, Object> hashMap = (HashMap<String, Object>) msg.obj;
                            if (hashMap.get("product_list") != null) {
                                final ArrayList<HashMap<String, Object>> newDatas = (ArrayList<HashMap<String, Object>>) hashMap.get("product_list");
                                // An absent next_page becomes 0, which mHandler reads as "no more
                                // pages".
                                int nNextPage = 0;
                                if (hashMap.get("next_page") != null) {
                                    nNextPage = (int) hashMap.get("next_page");
                                }
                                if (newDatas != null) {
                                    Message msg1 = new Message();
                                    msg1.what = 1;
                                    msg1.arg1 = nNextPage;
                                    msg1.obj = newDatas;
                                    mHandler.sendMessage(msg1);
                                }
                            }
                        }
                    }
                }
            };
            Looper.loop();
        }

    }


    /**
     * Redraws the list on app install or removal, so rows that depend on install state are shown
     * again. PACKAGE_CHANGED is registered but is not acted on here.
     */
    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)
                    || Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                if (homeRecyclerAdapter != null) {
                    homeRecyclerAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Created when the fragment is constructed, so it runs on that thread's Looper. It handles
     * what==1 (a product page to show) and what==0 (rebuild the tabs from mCateDataSource).
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // Page 0 replaces the adapter's contents. An empty first page, including the null
                // reply that onSuccess turns into an empty list, therefore leaves the list empty.
                if (mNextPageIndex == 0) {
                    homeRecyclerAdapter.clearData();
                }
                ArrayList<HashMap<String, Object>> newDatas = (ArrayList<HashMap<String, Object>>) msg.obj;
                if (newDatas != null) {
                    ArrayList<HashMap<String, Object>> mProductEntityArrayList = new ArrayList<>();
                    for (int i = 0; i < newDatas.size(); i++) {
                        HashMap<String, Object> map = newDatas.get(i);
                        // Marks the incoming products at indices 6 and 12 with isAd "1" and all
                        // others with "0". The maps are changed in place, and the marking happens
                        // before ads are spliced in, so the indices count products only.
                        if (i == 6 || i == 12) {
                            map.put("isAd", "1");//广告标示
                        } else {
                            map.put("isAd", "0");
                        }
                        mProductEntityArrayList.add(map);
                    }
                    // Inserts an ad at every fifth position, with inserted ads counting toward the
                    // spacing, and keeps the rotation going through mAdvAddIndex across pages.
                    if (mProductEntityArrayList.size() >= 5 && mAdvList.size() > 0) {
                        for (int i = 5; i < mProductEntityArrayList.size(); i += 5) {
                            if (mAdvAddIndex >= mAdvList.size()) {
                                mAdvAddIndex = 0;
                            }
                            mProductEntityArrayList.add(i, mAdvList.get(mAdvAddIndex));
                            mAdvAddIndex++;
                        }
                    }
                    homeRecyclerAdapter.addData(mProductEntityArrayList);
                    homeRecyclerAdapter.notifyDataSetChanged();
                }
                boolean hasNoMore = null == newDatas || newDatas.isEmpty();
                // The page number comes from arg1, which the worker set from next_page. The
                // empty-reply path sends 0, which also ends load-more.
                mNextPageIndex = msg.arg1;
                recyclerView.loadMoreFinish(hasNoMore, mNextPageIndex == 0 ? false : true);
                setRefresh(false);
            } else if (msg.what == 0) {
                // Rebuilds every tab: the fixed recommendation tab first, then one tab per
                // category, in the same order onTabSelected uses to look them up.
                if (tabLayout != null) {
                    tabLayout.setVisibility(View.VISIBLE);
                    int nTabCount = mCateDataSource.size();
                    TabLayout.Tab tab = tabLayout.newTab().setText("热门推荐");
                    // removeAllTabs leaves the strip empty, so the next addTab selects that first
                    // tab. This fires onTabSelected, which loads page 0 of the recommendation
                    // list.
                    tabLayout.removeAllTabs();
                    tabLayout.addTab(tab);
                    // Turning off long-click, and clearing the tooltip on API 26 and later where
                    // setTooltipText exists, stops a long press from popping up the tab text.
                    tab.view.setLongClickable(false);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        tab.view.setTooltipText(null);
                    }
                    for (int i = 0; i < nTabCount; i++) {
                        HashMap<String, Object> map = mCateDataSource.get(i);
                        TabLayout.Tab otherTab = tabLayout.newTab().setText((String) map.get("name"));
                        tabLayout.addTab(otherTab);
                        otherTab.view.setLongClickable(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            otherTab.view.setTooltipText(null);
                        }
                    }
                }

            }

        }
    };
}
