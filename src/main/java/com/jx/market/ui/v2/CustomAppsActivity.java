/*
 * Shows the apps recommended for one category as a paged list that supports pull-to-refresh and
 * load-more. onCreate reads the category id and name from the Intent, builds the views and asks
 * MarketAPI for page mNextPageIndex; the reply comes back through onSuccess or onError on this
 * listener. onSuccess appends each page to HomeRecyclerAdapter and stores the server's next_page
 * value, which the next load-more request sends. A refresh sets the index back to 0, so the next
 * non-empty reply replaces the list instead of adding to it. Tapping a row opens
 * ProductDetailActivityV3 with that row's map.
 */
package com.jx.market.ui.v2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.v2.adapter.HomeRecyclerAdapter;
import com.jx.market.ui.v2.util.V2Utils;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 分类定制推荐应用
 */
public class CustomAppsActivity extends com.jx.market.common.widget.BaseActivity implements ApiAsyncTask.ApiRequestListener {
    /**
     * Page number sent with the next request; 0 means the first page, and a reply on page 0 with
     * products clears the adapter first.
     */
    int mNextPageIndex = 0;//加载更多
    int cateid = 9;
    String cateName = "";//分类的名字
    SwipeMenuRecyclerView recyclerView;
    HomeRecyclerAdapter recyclerAdapter;
    TextView title; //标题
    SwipeRefreshLayout refreshLayout;//刷新页面

    @Override
    protected void onCreate(Bundle savedInstanceState) {
         ZyLog.i("分类列表","进入CustomAppsActivity的onCreate");
        super.onCreate(savedInstanceState);
        // Round screens get their own layout; both layouts must hold the view ids that initView
        // looks up.
        int id = MyApplication.getInstance().isCircleScreen() ? R.layout.v2_custom_apps_activity_circle : R.layout.v2_custom_apps_activity;
        setContentView(id);
        // Missing extras give category 0 and a null name.
        cateid = getIntent().getIntExtra("extra.cate.id",0);
        cateName = getIntent().getStringExtra("extra.cate.name");
        // initLister must follow initView because it uses the adapter created there. The request
        // is sent last because its callbacks touch the refresh layout and the recycler view.
        initView();
        initLister();//初始化点击事件
        requstData();//请求数据

    }
    /**
     * Asks for the page at mNextPageIndex in category cateid. The result arrives asynchronously in
     * onSuccess or onError.
     */
    private void requstData(){
        MarketAPI.getV2Customapps(context,this,mNextPageIndex,cateid);

    }

    private void setRefresh(final boolean isStart) {
        refreshLayout.setRefreshing(isStart);
    }

    private void initView() {
        findViewById(R.id.custom_apps_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });   //返回
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        title = (TextView) findViewById(R.id.custom_apps_title);
        title.setText(cateName);
        recyclerView = (SwipeMenuRecyclerView) findViewById(R.id.recycler_view);
        recyclerAdapter = new HomeRecyclerAdapter(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(recyclerAdapter);
        // Load-more calls requstData with the index that the last reply stored, so each scroll to
        // the end fetches the following page.
        recyclerView.useDefaultLoadMore();//打开加载更多的默认实现
        recyclerView.setLoadMoreListener(new SwipeMenuRecyclerView.LoadMoreListener() {
            @Override
            public void onLoadMore() {
                requstData();
            }
        });

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_layout);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mNextPageIndex = 0;
                requstData();
            }
        });
        // Shows the spinner for the first request; onSuccess or onError hides it again.
        refreshLayout.setRefreshing(true);

        knobEventEncoder.setScrollView(recyclerView);

    }

    private void initLister() {
        recyclerAdapter.setOnItemClickListener(new HomeRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position, HashMap<String, Object> map) {
                if (map != null) {
                    // The detail page opens only when V2Utils.isFastClick() returns true, and the
                    // whole product map is passed as the extra.
                    if (V2Utils.isFastClick()) {
                        Intent intent = new Intent(CustomAppsActivity.this, ProductDetailActivityV3.class);
                        intent.putExtra("extra.product.detail", map);
                        startActivity(intent);
                    }
                }
            }
        });
    }



    @Override
    public void onSuccess(int request, Object data) {
        // A category with no apps is parsed as null, and ends the load as an empty reply.
        if (data == null && request == MarketAPI.ACTION_V2_GET_CUSTOMAPPS) {
            data = new HashMap<String, Object>();
        }
        // Other request codes, or data that is not a map, are ignored, and the spinner keeps
        // running.
        if (data instanceof HashMap && request == MarketAPI.ACTION_V2_GET_CUSTOMAPPS ){
            HashMap<String,Object> map = (HashMap<String, Object>) data;
            ArrayList<HashMap<String, Object>> product_lists = (ArrayList<HashMap<String, Object>>) map.get("product_list");
            if (product_lists != null && product_lists.size() != 0) {
                if(mNextPageIndex == 0){
                    recyclerAdapter.clearData();
                }
                recyclerAdapter.addData(product_lists);
                recyclerAdapter.notifyDataSetChanged();
            }
            boolean isEmpty = product_lists == null || product_lists.isEmpty();
            // If next_page is absent, the old index is kept. For example, a reply with 10 products
            // and next_page 2 adds the rows, sets the index to 2 and reports that more pages
            // exist. A reply with next_page 0 reports the end of the list.
            if (map.get("next_page") != null) {
                mNextPageIndex = (Integer) map.get("next_page");
            }
            // The first argument tells the list the page was empty, and the second says whether
            // another page can still be loaded.
            recyclerView.loadMoreFinish(isEmpty, mNextPageIndex == 0 ? false : true);
            setRefresh(false);//停止刷新动画
        }

    }


    @Override
    public void onError(int request, int errorcode) {
        // The index is left as it was, so the next load-more asks for the failed page again.
        recyclerView.loadMoreFinish(false, mNextPageIndex != 0);
        setRefresh(false);
    }



    @Override
    protected void onResume() {
        ZyLog.i("分类列表","进入CustomAppsActivity的onResume");
        super.onResume();
    }
}
