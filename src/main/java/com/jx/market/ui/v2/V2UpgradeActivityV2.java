/*
 * Lists installed apps that have a newer version recorded in the local update table, and lets the
 * user open or dismiss each one. onCreate builds listItem from DBUtils.queryUpdateProduct and
 * hands that list to an UpdateAdapter. It also registers this page as a session Observer and a
 * package-broadcast receiver, and onDestroy releases both. Tapping an item's progress button
 * leaves for the product detail page. The delete button removes the item's download record, marks
 * its package as ignored and drops the row. The empty-list tip is shown whenever the list is empty
 * at start or becomes empty.
 */
package com.jx.market.ui.v2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.apapter.UpdateAdapter;
import com.jx.market.common.entity.AppItem;
import com.jx.market.common.entity.UpgradeInfo;
import com.jx.market.common.interfaces.OnItemClickListener;
import com.jx.market.common.interfaces.OnItemLongClickListener;
import com.jx.market.common.interfaces.OnItemProgressButtonOnTouchUpListener;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.DBUtils;
import com.jx.market.common.util.FormatUtil;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.ui.ProductDetailActivityV3;
import com.jx.market.ui.view.DownloadProgressButton;
import com.mibeto.download.db.DbHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Observable;
import java.util.Observer;

/**
 * 应用更新
 */
public class V2UpgradeActivityV2 extends BaseActivity implements Observer {
    RecyclerView mRecyclerView;
    private UpdateAdapter mAdapter = null;
    private Context mContext;
    private TextView mTitle;
    private DownloadProgressButton mMyProgressView;
    /**
     * Backing list for the adapter, filled once by initUpdateApps before the adapter is built.
     */
    private ArrayList<AppItem> listItem = new ArrayList<>();
    private DbHolder mDbHolder;
    static final int REFRESH = 0;
    static final int UPDATE_ITEM = 1;
    static final int REMOVE_ITEM = 2;
    private View mCommonBar;
    private TextView mTxtTip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on whether the application reports a circular screen; either layout
        // must supply every view id that initView looks up, or the setText calls there fail.
        setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_download_manager_circle : R.layout.v2_activity_download_manager);
        mContext = this;
        Session session = Session.get(this);
        session.addObserver(this);
        mDbHolder = new DbHolder(mContext);
        // initView must run before initRecyclerView, because the latter uses mRecyclerView and
        // mTxtTip.
        initView();
        initRecyclerView();
        session.setUpdateList();
        session.updateDownloading();
        registerReceivers();
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this,"应用更新页面");

        // Hands the list view to knobEventEncoder, which is not declared in this class; this must
        // come after initView has assigned mRecyclerView.
        knobEventEncoder.setScrollView(mRecyclerView);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Both registrations are removed before super.onDestroy, so neither the session nor the
        // system keeps delivering to a finished activity.
        mSession.deleteObserver(this);
        unregisterReceiver();
        MyApplication.getInstance().delActivity(this);
        super.onDestroy();
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: URI, so without this data scheme the filter would
        // match none of them.
        filter.addDataScheme("package");
        registerReceiver(mInstallReceiver, filter);
    }

    private BroadcastReceiver mInstallReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast can still arrive while the activity is closing; those are ignored.
            if (V2UpgradeActivityV2.this.isFinishing() || V2UpgradeActivityV2.this.isDestroyed()) {
                return;
            }
            final String action = intent.getAction();
            // For a package: URI the scheme-specific part is the bare package name.
            // ACTION_PACKAGE_CHANGED matches the filter but reaches neither branch below.
            final String packageName = intent.getData().getSchemeSpecificPart();
            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                installAppWithPackageName(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                removedAppWithPackageName(packageName);
            }
        }
    };

    private void unregisterReceiver() {
        unregisterReceiver(mInstallReceiver);
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.rcv_article);
        mTxtTip = (TextView) findViewById(R.id.txt_tip);
        mTxtTip.setText(R.string.apps_version_is_lastest);

        ImageView imgBack = (ImageView) findViewById(R.id.img_back);
        TextView tv = (TextView) findViewById(R.id.txt_title);
        tv.setText(getString(R.string.menu_2));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    private void initRecyclerView() {
        // Fills listItem first, because the adapter is created with that list as its data.
        initUpdateApps();
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UpdateAdapter(this, listItem, 2);
        mAdapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
            }
        });

        mAdapter.setOnItemLongClickListener(new OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View view, int position) {
            }
        });

        mAdapter.setOnItemProgressButtonOnTouchUpListener(new OnItemProgressButtonOnTouchUpListener() {
            public void onItemProgressButtonOnTouchUp(View v, int position) {
                V2UpgradeActivityV2.this.onProgramessButtonUp(v, position);
            }
        });

        mAdapter.setOnDeleteClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                V2UpgradeActivityV2.this.onDeleteButtonClick(position);
            }
        });

        mRecyclerView.setAdapter(mAdapter);
        mAdapter.refresh();
        // The tip text was set in initView; it is made visible only when no update was found, and
        // nothing in this class hides it again.
        if (listItem == null || listItem.size() == 0) {
            mTxtTip.setVisibility(View.VISIBLE);
        }
    }

    private void onProgramessButtonUp(View v, int position) {
        // A null item from the adapter ends the handler without navigating.
        AppItem item = mAdapter.getItem(position);
        if (item == null)
            return;

        Intent intent = new Intent(getApplicationContext(), ProductDetailActivityV3.class);
        // The detail page receives the item's fields as a map under extra.product.detail. This
        // page then finishes, so going back from the detail page does not return to the update
        // list.
        intent.putExtra("extra.product.detail", item.transferHashMap());
        startActivity(intent);
        finish();
    }

    public void onDeleteButtonClick(int position) {
        AppItem item = mAdapter.getItem(position);
        if (item == null)
            return;

        // The download record is keyed by the item id as a decimal string after a cast to int; for
        // example, an mId of 42 gives "42".
        String id = Integer.toString((int) item.mId);
        mDbHolder.deleteFileInfo(id);

        // The package is marked ignored through DBUtils before the row is removed, and the adapter
        // is told of the single removal so only that row is affected.
        DBUtils.ignoreUpdate(this, item.mPackageName);
        mAdapter.removeData(position);
        mAdapter.notifyItemRemoved(position);
        // Once the last row is gone, the empty tip appears.
        if (mAdapter.getItemCount() <= 0) {
            mTxtTip.setVisibility(View.VISIBLE);
        }
    }

    private void initUpdateApps() {
        HashMap<String, UpgradeInfo> upgradeInfos = DBUtils.queryUpdateProduct(mContext);
        // Iteration follows HashMap order, so rows are not sorted by name or package.
        Iterator entries = upgradeInfos.keySet().iterator();
        while (entries.hasNext()) {
            String key = (String) entries.next();
            UpgradeInfo upgradeInfo = upgradeInfos.get(key);
            AppItem item = new AppItem();
            // The row key and the package name are both set from pkgName.
            item.mKey = upgradeInfo.pkgName;
            item.mPackageName = upgradeInfo.pkgName;
            item.mAppName = upgradeInfo.name;
            item.mIcon = upgradeInfo.icon_url;
            item.mDownloadUrl = upgradeInfo.download_url;
            // The first info line is the localized version label, a space, then the version name,
            // such as label plus " 2.1.0". The second line is the size as formatted by FormatUtil.
            item.mInfo = getString(R.string.banben) + " " + upgradeInfo.versionName;
            item.mInfo2 = FormatUtil.sizeFormatNum2String(upgradeInfo.size);
            item.mProductId = upgradeInfo.pid;
            item.mIsUpdate = true;
            listItem.add(item);
        }
    }

    public void update(Observable observable, Object data) {

    }

    void installAppWithPackageName(String packageName) {

    }

    void removedAppWithPackageName(String packageName) {

    }
}
