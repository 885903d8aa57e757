/*
 * Shows a vertical list of "mine" entries through MineRecyclerAdapter and turns row taps into
 * screen launches. onAttach stores the context that the overridden getContext returns.
 * onCreateView inflates the layout, builds the list and then wires the click listener. onResume
 * asks the adapter to reload its data each time the fragment comes back to the foreground. Item
 * types 0 through 4 map to user info (or the wallet app), upgrade, uninstall manager, file manager
 * and about screens.
 */
package com.jx.market.ui.newui.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLauncherConf;
import com.jx.market.ui.FileManagerActivityV2;
import com.jx.market.ui.newui.activity.AboutUsActivity;
import com.jx.market.ui.newui.adapter.MineRecyclerAdapter;
import com.jx.market.ui.v2.V2UninstallManagerActivity;
import com.jx.market.ui.v2.V2UpgradeActivityV2;
import com.jx.market.ui.v2.V2UserInfoActivity;
import com.jx.market.ui.v2.util.V2Utils;

public class NavigationMineFragment extends Fragment{
    /**
     * Set in onAttach and returned by getContext, so it is null until the fragment is attached; no
     * code here resets it.
     */
    Context mContext;
    MineRecyclerAdapter recyclerAdapter;
    RecyclerView recyclerView;

    public RecyclerView getRecyclerView() {
        return this.recyclerView;
    }

    /**
     * Swapping the list here does not attach recyclerAdapter to the new view; the adapter stays
     * bound to the one set up in initView.
     */
    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    private NestedScrollView nestedScrollView;

    public NestedScrollView getNestedScrollView() {
        return this.nestedScrollView;
    }

    public void setNestedScrollView(NestedScrollView nestedScrollView) {
        this.nestedScrollView = nestedScrollView;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.navigation_fragment_main_setting, container, false);
        // initView must run first, since initLister registers listeners on the adapter that
        // initView creates.
        initView(view);
        initLister();
        return view;
    }

    private void initView(View view) {
        this.recyclerView = (RecyclerView) view.findViewById(R.id.apps_content);
        // getContext returns the context stored in onAttach, which the fragment lifecycle calls
        // before onCreateView, so the adapter gets a non-null context.
        this.recyclerAdapter = new MineRecyclerAdapter(getContext());
        this.recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        this.recyclerView.setAdapter(this.recyclerAdapter);
        this.recyclerAdapter.notifyDataSetChanged();
        this.nestedScrollView = (NestedScrollView) view.findViewById(R.id.nested_scrollview);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.mContext = context;
    }

    @Override
    public Context getContext() {
        return this.mContext;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView, so the adapter exists by now; reloading here refreshes
        // the list when the user returns from a launched screen.
        this.recyclerAdapter.initData();
        if (this.recyclerAdapter != null) {
            this.recyclerAdapter.notifyDataSetChanged();
        }
    }

    protected boolean isFwatch() {
        return ZyLauncherConf.checkBind(this.mContext);
    }

    protected boolean isInstallWallet() {
        // Always false, so in case 0 the condition holds for every watch uid and
        // V2UserInfoActivity is opened.
        return false;
    }

    private void initLister() {
        this.recyclerAdapter.setOnItemClickListener(new MineRecyclerAdapter.OnItemClickListener() {
            public void onItemClick(int type) {
                // Taps are handled only when V2Utils.isFastClick returns true; otherwise the tap
                // is dropped.
                if (V2Utils.isFastClick()) {
                    switch (type) {
                        case 0:
                            // Open the wallet app when a watch is bound and the wallet is installed
                            if (MyApplication.getInstance().getWatch_uid() <= 0 || !isInstallWallet()) {
                                Intent in = new Intent();
                                in.setClass(NavigationMineFragment.this.getContext(), V2UserInfoActivity.class);
                                NavigationMineFragment.this.startActivity(in);
                            } else {
                                // Launches by package name through Utils.startActivity rather than
                                // by an explicit class.
                                Utils.startActivity(NavigationMineFragment.this.mContext, "com.jx.wallet");
                            }
                            return;
                        case 1:
                            Intent in1 = new Intent();
                            in1.setClass(NavigationMineFragment.this.getContext(), V2UpgradeActivityV2.class);
                            NavigationMineFragment.this.startActivity(in1);
                            return;
                        case 2:
                            Intent in2 = new Intent();
                            in2.setClass(NavigationMineFragment.this.getContext(), V2UninstallManagerActivity.class);
                            NavigationMineFragment.this.startActivity(in2);
                            return;
                        case 3:
                            Intent in3 = new Intent();
                            in3.setClass(NavigationMineFragment.this.getContext(), FileManagerActivityV2.class);
                            NavigationMineFragment.this.startActivity(in3);
                            return;
                        case 4:
                            Intent in4 = new Intent();
                            in4.setClass(NavigationMineFragment.this.getContext(), AboutUsActivity.class);
                            NavigationMineFragment.this.startActivity(in4);
                            return;
                        // Any type outside 0 to 4 is ignored.
                        default:
                            return;
                    }
                }
            }
        });


        this.recyclerAdapter.setOnUpdateAppListener(new MineRecyclerAdapter.OnUpdateAppListener() {
            @Override
            public void OnUpdateApp(int number) {
            }
        });
    }

    /**
     * Despite its name, returns the RecyclerView, not nestedScrollView.
     */
    public View getScrollView() {
        return this.recyclerView;
    }
}
