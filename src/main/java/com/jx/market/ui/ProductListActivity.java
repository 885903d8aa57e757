/*
 * Shows a paged grid of products for one category, taken from the launching intent, and fills it
 * either from a list passed in that intent or from MarketAPI.getProductList requests. Requests
 * start from getData, from the pull-to-refresh layout's refresh and load-more callbacks, and from
 * a tap on the no-data text. Replies arrive in onSuccess or onError, which end whichever pull
 * gesture mTouchType records, then either append rows or show the no-data text. mNextPageIndex
 * carries the reply's next_page value from one request to the next, and 0 is read as no further
 * page.
 */
package com.jx.market.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.ProductListAdapter;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.common.widget.LoadingDrawable;
import com.jx.market.ui.view.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class ProductListActivity extends BaseActivity implements ApiAsyncTask.ApiRequestListener,
        AdapterView.OnItemClickListener, View.OnClickListener{

    private GridView mList;
    private FrameLayout mLoading;
    private ProgressBar mProgress;
    private TextView mNoData;
    private ProductListAdapter mAdapter;
    private int mSortType;
    private String mCategory;
    /**
     * This default is replaced in onCreate whenever an intent is present, so it becomes null if
     * the extra.category.id extra is absent.
     */
    private String mCategoryId = "1";//1:game 2:app
    private int mTotalSize=0;
    /**
     * Page that load-more asks for. Each successful reply sets it from next_page and refresh
     * resets it to 0. While it is 0, onLoadMore ends at once with loadmoreFinish(2) instead of
     * sending a request.
     */
    private int mNextPageIndex = 0;
    /**
     * The layouts passed to the latest refresh and load-more callbacks are kept so the async reply
     * can finish the right gesture. Both stay null until the user first pulls.
     */
    private PullToRefreshLayout mRefreshLayout;
    private PullToRefreshLayout mLoadMoreLayout;
    /**
     * 0 when no gesture is pending, 1 after pull-to-refresh, 2 after load-more. onSuccess and
     * onError use it to finish the matching layout, then reset it to 0.
     */
    private int mTouchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // Without an intent no layout is set and nothing loads; only the addActivity registration
        // at the end runs.
        if( intent != null){
            mCategory = intent.getStringExtra("extra.category");
            mCategoryId = intent.getStringExtra("extra.category.id");

            setContentView(R.layout.common_grid_view);

            initTilteBack(View.GONE, "", null);

            mList = (GridView) findViewById(R.id.data_list);
            mLoading = (FrameLayout)findViewById(R.id.loading);
            mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);

            mProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
            mProgress.setVisibility(View.VISIBLE);
            mNoData = (TextView) mLoading.findViewById(R.id.no_data);
            mNoData.setOnClickListener(this);
            // The loading frame is the grid's empty view, so its spinner or no-data text is
            // visible only while the adapter holds no rows.
            mList.setEmptyView(mLoading);

            mList.setOnItemClickListener(this);

            PullToRefreshLayout pullToRefreshLayout = (PullToRefreshLayout) findViewById(R.id.refresh_view);
            pullToRefreshLayout.setOnRefreshListener(new PullToRefreshLayout.OnRefreshListener(){

                @Override
                public void onRefresh(PullToRefreshLayout pullToRefreshLayout) {
                    mTouchType = 1;
                    mRefreshLayout = pullToRefreshLayout;
                    // Refresh drops the old rows and the page cursor before asking for page 0
                    // again, so new results are not appended to the previous ones.
                    mAdapter.clearData();
                    mNextPageIndex = 0;
                    getData(0);
                }

                @Override
                public void onLoadMore(PullToRefreshLayout pullToRefreshLayout) {
                    mTouchType = 2;
                    mLoadMoreLayout = pullToRefreshLayout;
                    if( mNextPageIndex != 0){
                        getData(mNextPageIndex);
                    }
                    else {
                        // Status 2 is the same code onSuccess passes when a page comes back empty.
                        mLoadMoreLayout.loadmoreFinish(2);
                    }

                }
            });

            // The adapter is created after the refresh listener is registered. The listener reads
            // mAdapter only when a gesture fires, and by then it is set.
            mAdapter = new ProductListAdapter(getApplicationContext(), null);
            mList.setAdapter(mAdapter);

            //本地数据
            HashMap homeApp = (HashMap) getIntent().getSerializableExtra("extra.home.data");
            // When the caller passes its data under extra.home.data, the bottom list is shown as
            // given and no request is sent. mNextPageIndex then stays 0, so load-more fetches
            // nothing until a refresh.
            if (homeApp != null){
                mAdapter.addData((ArrayList<HashMap<String, Object>>) homeApp.get("extra.home.data.bottom"));   //底部应用
            }else{
                getData(0);
            }
        }

        MyApplication.getInstance().addActivity(this);
    }

    /**
     * Every request goes through here with this activity as the listener. The last argument is
     * always 0 in this class.
     */
    private void getData(int pageIndex){
        MarketAPI.getProductList(getApplicationContext(), this, pageIndex, mCategoryId,0);
    }

    public void onSuccess(int requestType, Object result){

        // Finish codes used here: 0 on success, 1 on error, 2 from onLoadMore when there is no
        // next page.
        if(mTouchType == 1){
            mRefreshLayout.refreshFinish(0);
        }
        else if(mTouchType == 2){
            mLoadMoreLayout.loadmoreFinish(0);
        }
        mTouchType = 0;
        // An empty page is parsed as null, so it shows the no-data text as well.
        if(result == null){
            mNoData.setVisibility(View.VISIBLE);
            mProgress.setVisibility(View.GONE);
            return;
        }
        if( result instanceof HashMap) {
            HashMap resultMap = (HashMap) result;

            ArrayList productList = (ArrayList<HashMap>) resultMap.get("product_list");
            if( productList.size() == 0){
                mNoData.setVisibility(View.VISIBLE);
                mProgress.setVisibility(View.GONE);
            }
            else {
                mAdapter.addData(productList);
            }
            // This is stored even after an empty page. A reply with next_page 3 makes the next
            // load-more ask for page 3, and a reply with 0 stops further load-more.
            mNextPageIndex = (Integer)resultMap.get("next_page");
            // 首次加载时尚未有上拉加载的布局
            if( productList.size() == 0 && mLoadMoreLayout != null ){
                mLoadMoreLayout.loadmoreFinish(2);
            }
        }
    }

    public void onError(int requestType, int errorCode){
        if(mTouchType == 1){
            mRefreshLayout.refreshFinish(1);
        }
        else if(mTouchType == 2){
            mLoadMoreLayout.loadmoreFinish(1);
        }
        mTouchType = 0;
        // These views live inside the empty view, so they appear only while the grid has no rows.
        // If rows are already shown, an error just ends the pending gesture.
        mNoData.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * When this screen is embedded as a tab page, key events go to the hosting activity so it
     * handles them for the whole screen.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Activity parentAct = getParent();
        if (parentAct != null) {
            return parentAct.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

        // The row's map goes to the detail screen unchanged under extra.product.detail.
        HashMap item = (HashMap)mAdapter.getItem(position);
        Intent intent = new Intent(getApplicationContext(), ProductDetailActivityV3.class);
        intent.putExtra("extra.product.detail", item);
        startActivity(intent);
    }

    @Override
    public void onClick(View view) {
        // Retrying from the no-data text asks for mNextPageIndex. That is 0 unless an earlier
        // reply set a later page.
        mProgress.setVisibility(View.VISIBLE);
        mNoData.setVisibility(View.GONE);
        getData(mNextPageIndex);
    }

}
