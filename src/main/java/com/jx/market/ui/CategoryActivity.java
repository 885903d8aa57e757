/*
 * Lists game categories in a grid and opens ProductListActivity for the chosen one. initView sets
 * a loading frame as the grid's empty view, so the spinner shows until the adapter gets data, and
 * lazyload then requests the categories. onSuccess either fills the adapter or swaps the spinner
 * for a no-data text. onError shows that text as well, and tapping it retries the request.
 */
package com.jx.market.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.GameCateItemAdapter;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.common.widget.LoadingDrawable;

import java.util.ArrayList;
import java.util.HashMap;

public class CategoryActivity extends BaseActivity implements AdapterView.OnItemClickListener,View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    private GridView gridView;
    private GameCateItemAdapter itemAdapter;
    private LayoutInflater mInflater;

    private FrameLayout mLoading;
    private TextView mNoData;
    private ProgressBar mProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_layout);
        initView();
        lazyload();
        MyApplication.getInstance().addActivity(this);
    }

    private void lazyload(){
        MarketAPI.getCategory(getApplicationContext(), this, 1);
    }

    private void initView() {
        mLoading = (FrameLayout) findViewById(R.id.loading);
        mProgress = (ProgressBar) mLoading.findViewById(R.id.progressbar);
        mProgress.setIndeterminateDrawable(new LoadingDrawable(getApplicationContext()));
        mProgress.setVisibility(View.VISIBLE);
        mNoData = (TextView) mLoading.findViewById(R.id.no_data);
        mNoData.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridView);
        // While the adapter is empty the grid hides itself and shows this frame, which holds both
        // the spinner and the no-data text.
        gridView.setEmptyView(mLoading);
        gridView.setOnItemClickListener(this);

        // Starts with no data; rows arrive only through addData in onSuccess.
        itemAdapter = new GameCateItemAdapter(this,null);
        gridView.setAdapter(itemAdapter);

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(getApplicationContext(), ProductListActivity.class);
        // Each item is one map from cate_list, and its name, column and id are forwarded unchanged
        // as intent extras.
        HashMap<String,String> cateMap = (HashMap<String, String>) itemAdapter.getItem(position);
        String cateId = cateMap.get("id");
        String column = cateMap.get("column");
        intent.putExtra("title", cateMap.get("name"));
        intent.putExtra("extra.category",column);
        intent.putExtra("extra.category.id",cateId);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key handling is forwarded to the parent activity that hosts this one.
        return getParent().onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        // On retry the spinner is shown again and the text hidden before the request goes out,
        // undoing the state that onError or an empty result left.
        mProgress.setVisibility(View.VISIBLE);
        mNoData.setVisibility(View.GONE);
        lazyload();
    }

    @Override
    public void onSuccess(int action, Object object) {
        if (object instanceof HashMap){
            // Responses for other actions or of other types are ignored and leave the spinner
            // running.
            if (action==MarketAPI.ACTION_GET_CATEGORY){
                HashMap<String,Object> map = (HashMap<String, Object>) object;
                ArrayList<HashMap<String,Object>> mlist = (ArrayList<HashMap<String, Object>>) map.get("cate_list");
                // An empty list counts as no data; the adapter stays empty, so the grid keeps
                // showing the loading frame, now with the no-data text.
                if (mlist.size()==0){
                    mNoData.setVisibility(View.VISIBLE);
                    mProgress.setVisibility(View.GONE);

                }else{
                    itemAdapter.addData(mlist);
                    mNoData.setVisibility(View.GONE);
                    mProgress.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    public void onError(int action, int errorType) {
        mNoData.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.GONE);
    }
}
