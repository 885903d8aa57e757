/*
 * Shows the store's category menu as a vertical list. onCreateView builds the views, sets the row
 * tap handler and asks MarketAPI for the menu, with this fragment as the listener. onSuccess
 * replaces the adapter's rows with the reply's "list" entries and stops the refresh spinner.
 * onError stops the spinner and shows a toast only when the device has no network. Tapping a row
 * opens CustomAppsActivity for that category. initView must run before initLister, because the tap
 * handler is set on the adapter that initView creates.
 */
package com.jx.market.ui.v2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.ui.v2.adapter.CustomRecyclerAdapter;
import com.jx.market.ui.v2.util.NetworkType;
import com.jx.market.ui.v2.util.V2Utils;
import com.yanzhenjie.recyclerview.swipe.SwipeMenuRecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class MainCategoryFragment extends Fragment implements ApiAsyncTask.ApiRequestListener {

	private Context mContext;
	SwipeMenuRecyclerView recyclerView;
	CustomRecyclerAdapter customRecyclerAdapter;
    SwipeRefreshLayout refreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// isCircleScreen picks the round-screen or the standard layout; both must contain
		// apps_content and refresh_layout, which initView looks up.
		View view = inflater.inflate(MyApplication.getInstance().isCircleScreen()?R.layout.v2_fragment_main_category_circle:R.layout.v2_fragment_main_category, container, false);
		initView(view);
		initLister();
		// The request is sent only after the views exist, because onSuccess and onError use the
		// adapter and the refresh layout.
		requstData();
		return view;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mContext = context;
	}

	/**
	 * Returns the context stored in onAttach; it is never cleared, so after detach this still
	 * returns that context.
	 */
	@Override
	public Context getContext() {
		return mContext;
	}

	private void requstData() {
		MarketAPI.getV2CategoryMenu(getContext(), this);
	}

	private void initView(View view) {
		recyclerView = (SwipeMenuRecyclerView) view.findViewById(R.id.apps_content);
		customRecyclerAdapter = new CustomRecyclerAdapter();
		recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
		recyclerView.setAdapter(customRecyclerAdapter);
		refreshLayout = view.findViewById(R.id.refresh_layout);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				requstData();
			}
		});
		// The spinner shows from the start to cover the request made in onCreateView; a menu reply
		// that is a map, or any error, turns it off.
		refreshLayout.setRefreshing(true);
	}

	private void initLister() {
		customRecyclerAdapter.setOnItemClickListener(new CustomRecyclerAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(int position, HashMap<String, Object> data) {
				// Goes on only when V2Utils.isFastClick returns true, and ignores rows whose data
				// is null.
				if (data != null && V2Utils.isFastClick()) {
					String cateid = (String) data.get("id");
					String catename = (String) data.get("name");
					Intent intent = new Intent(getContext(), CustomAppsActivity.class);
					// The id arrives as a string and is passed on as an Integer, so an id that is
					// not a number throws NumberFormatException here.
					intent.putExtra("extra.cate.id", Integer.valueOf(cateid));
					intent.putExtra("extra.cate.name", catename);
					startActivity(intent);
					MobclickAgentUtil.onEventCate(getContext(), catename);
				}
			}
		});
	}



	@Override
	public void onSuccess(int reqType, Object data) {
		if (data != null && data instanceof HashMap) {
			switch (reqType) {
				case MarketAPI.ACTION_V2_GET_CATEGORYMENU:
					HashMap<String, Object> result = (HashMap<String, Object>) data;
					ArrayList<HashMap<String, Object>> category_list = (ArrayList<HashMap<String, Object>>) result.get("list");
					// A missing or empty list leaves the current rows in place, so a refresh that
					// returns nothing keeps the old menu.
					if (category_list != null && category_list.size() != 0) {
						customRecyclerAdapter.clearData();
						customRecyclerAdapter.addData(category_list);
						customRecyclerAdapter.notifyDataSetChanged();
					}
					if (refreshLayout != null) {
						refreshLayout.setRefreshing(false);
					}
					break;
			}
		}
	}

	@Override
	public void onError(int reqType, int errorType) {
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(false);
		}
		// The toast shows only when there is no connection; other errors just stop the spinner.
		if (!NetworkType.isConnectTONetWork(getContext())) {
			Utils.makeEventToast(getContext(), getString(R.string.no_network), false);
		}
	}

	/**
	 * 获得滚动控件
	 *
	 * @return View
	 */
	public View getScrollView() {
		return recyclerView;
	}

}
