/*
 * Shows a settings menu as a RecyclerView list, choosing a round-screen or standard layout from
 * MyApplication.isCircleScreen(). onCreateView inflates the layout, builds the
 * SettingRecyclerAdapter in initView and then wires click handlers in initLister; that order
 * matters because initLister uses the adapter that initView creates. Each row position maps to one
 * screen that is started with an explicit Intent. onResume asks the adapter to rebuild its rows,
 * so changes made on the opened screens show when the user comes back.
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
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLauncherConf;
import com.jx.market.common.util.ZyLog;
import com.jx.market.ui.SettingActivity;
import com.jx.market.ui.v2.adapter.SettingRecyclerAdapter;
import com.jx.market.ui.v2.util.V2Utils;

public class MainSettingFragment extends Fragment {
    Context mContext;
    RecyclerView recyclerView;
    SettingRecyclerAdapter recyclerAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The round-screen layout replaces the default one only when the app reports a circular
        // display; both layouts must contain the apps_content RecyclerView used by initView.
        int layoutId = R.layout.v2_fragment_main_setting;
        boolean isCircleScreen = MyApplication.getInstance().isCircleScreen() ? true : false;
        if(isCircleScreen)
            layoutId = R.layout.v2_fragment_main_setting_circle;
        View view = inflater.inflate(layoutId,container,false);
        initView(view);
        initLister();
        return view;
    }

    private void initView(View view) {
        recyclerView = view.findViewById(R.id.apps_content);
        // getContext() here returns the context stored by onAttach, which the framework calls
        // before onCreateView, so the adapter gets a non-null context.
        recyclerAdapter = new SettingRecyclerAdapter(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setAdapter(recyclerAdapter);
        recyclerAdapter.notifyDataSetChanged();
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Held for the life of the fragment and returned by the getContext override below, so it
        // stays null until the fragment is attached.
        mContext = context;
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rows are rebuilt on every resume, which also restores the list that position 6 empties
        // before opening search.
        recyclerAdapter.initData();
        if(recyclerAdapter != null){
            recyclerAdapter.notifyDataSetChanged();
        }
    }


    protected boolean isFwatch() {
        // Delegates to ZyLauncherConf.checkBind with the attached context, so it must not be
        // called before onAttach.
        return ZyLauncherConf.checkBind(mContext);
    }

    protected boolean isInstallWallet() {
        return false;
    }



    /** 监听句柄 */
    private void initLister() {
        // Positions are fixed indexes into the adapter rows: 0 account, 1 local apps, 2 task list,
        // 3 updates, 4 uninstall, 5 system settings, 6 search; any other position is ignored.
        recyclerAdapter.setOnItemClickListener(new SettingRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // A click is acted on only when V2Utils.isFastClick() returns true; otherwise the
                // tap is dropped without any action.
                if(V2Utils.isFastClick()){
                    switch (position){
                        case 0:
                        {
                            // 我的账户
                            /*如果是手表钱安装钱包后进入钱包*/
                            if (MyApplication.getInstance().getWatch_uid()>0&&isInstallWallet()) {
                                Utils.startActivity(mContext,"com.jx.wallet");
                            }else {
                                Intent intent = new Intent();
                                intent.setClass(getContext(),V2UserInfoActivity.class);
                                startActivity(intent);
                            }
                        }
                        break;
                        case 1:
                        {
                            // 本地应用
                            Intent intent = new Intent();
                            intent.setClass(getContext(),LocalAppV2Activity.class);
                            startActivity(intent);
                        }
                        break;
                        case 2:
                        {
                            //任务列表
                            ZyLog.i("任务列表","进入任务列表");
                            Intent intent = new Intent();
                            intent.setClass(getContext(),V2DownloadingActivityV2.class);
                            startActivity(intent);
                        }
                        break;
                        case 3:{
                            //应用更新
                            Intent intent = new Intent();
                            intent.setClass(getContext(),V2UpgradeActivityV2.class);
                            startActivity(intent);
                        }
                        break;
                        case 4:{
                            //应用卸载
                            Intent intent = new Intent();
                            intent.setClass(getContext(),V2UninstallManagerActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 5:
                        {
                            //系统设置
                            Intent intent = new Intent();
                            intent.setClass(getContext(),SettingActivity.class);
                            startActivity(intent);
                        }
                        break;
                        case 6:
                        {
                            // The list is emptied and redrawn before the search screen opens, and
                            // stays empty until onResume calls initData again.
                            recyclerAdapter.clearData();
                            recyclerAdapter.notifyDataSetChanged();
                            ZyLog.i("清屏", "进入onDestroy");
                            Intent intent = new Intent();
                            intent.setClass(getContext(),V2SearchAppsActivity.class);
                            startActivity(intent);
                        }
                        break;
                        default:
                            break;
                    }
                }


            }
        });

        // The update listener is set with an empty body, so update events from the adapter cause
        // no action here.
        recyclerAdapter.setOnUpdateAppListener(new SettingRecyclerAdapter.OnUpdateAppListener() {
            @Override
            public void OnUpdateApp(int position) {
            }


        });
    }

    /**
     * Returns the list view so callers can scroll it; it is null until onCreateView has run.
     */
    public View getScrollView(){
        return recyclerView;
    }
}
