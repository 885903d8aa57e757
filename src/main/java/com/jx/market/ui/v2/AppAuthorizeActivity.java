/*
 * Lets the signed-in user authorize another app, which opens this screen with a URI carrying
 * package_name and appid. initData requests the product detail for the appid, and confirm is
 * enabled only when that detail's package name matches the one in the URI. Confirm broadcasts a
 * success with the user id to that package, and close broadcasts a cancel. onDestroy sends a
 * cancel when neither button was tapped, so leaving without a choice still reports a result.
 */
package com.jx.market.ui.v2;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.jx.market.R;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.ui.v2.util.GlideHelper;

import java.util.HashMap;

public class AppAuthorizeActivity extends BaseActivity implements View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    private ImageView appIcon;
    private TextView appName;
    private TextView useId;
    private Button confirmButton;
    private String appid;
    private String package_name;
    /**
     * Stays 0 until a button is tapped. Once it is 1, onDestroy skips its extra cancel broadcast.
     */
    private int sign_state = 0;
    private LoadingDailog mDialog = null;

    @Override
    protected int getLayoutID() {
        return R.layout.activity_app_authorize;
    }

    @Override
    protected void initView() {
        appIcon = findViewById(R.id.img_head);
        appName = findViewById(R.id.tv_app_name);
        useId = findViewById(R.id.tv_use_name);
        confirmButton = findViewById(R.id.bt_confirm_login);
        findViewById(R.id.img_close).setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        // Disabled until onSuccess confirms that the product belongs to the requesting package.
        confirmButton.setEnabled(false);
    }

    @Override
    protected void initData() {
        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            // Without a URI there is nothing to check, so a cancel goes out, no request is made
            // and confirm stays disabled.
            sendFailSign();
            return;
        }
        String type = uri.getQueryParameter("type");
        package_name = uri.getQueryParameter("package_name");
        appid = uri.getQueryParameter("appid");

        useId.setText("当前账号：" + Session.get(getApplicationContext()).getUid());
        // The reply arrives in onSuccess or onError, and both dismiss the loading dialog shown
        // below.
        MarketAPI.getProductDetail(this, this, appid);
        if (mDialog == null) {
            mDialog = new LoadingDailog.Builder(this)
                    .setMessage("Loading...")
                    .setCancelable(true)
                    .setCancelOutside(true).create();
        }
        mDialog.show();
    }

    @Override
    protected void initListener() {
    }
    Handler handler = new Handler();
    private void setView(HashMap<String, Object> map) {
        // An empty icon URL skips loading and leaves the layout's default image.
        String icon_url = (String) map.get("icon_url");
        String app_name = (String) map.get("name");

        if (!TextUtils.isEmpty(icon_url)) {
            GlideHelper.CreatedGlide().load(icon_url).into(appIcon);
        }
        appName.setText(app_name);
    }

    private void setConfirmEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.bt_confirm_login) {
            sendSuccessSign();
        } else if (v.getId() == R.id.img_close) {
            sendFailSign();
        }
        // Marking the choice as made before finishing keeps onDestroy from adding a cancel after a
        // success.
        sign_state = 1;
        finish();
    }

    // 签名广播
    private void sendSuccessSign() {
        Intent intent = new Intent();
        // Success and cancel share this action and target the requesting package; the receiver
        // tells them apart by the flag extra.
        intent.setAction("jx.com.jx.market.sign");
        intent.setPackage(package_name);
        intent.putExtra("token", "1234-4567-7890");
        intent.putExtra("userId", Session.get(getApplicationContext()).getUid());
        intent.putExtra("flag", "success");
        sendBroadcast(intent);
    }

    private void sendFailSign() {
        Intent intent = new Intent();
        intent.setAction("jx.com.jx.market.sign");
        intent.setPackage(package_name);
        intent.putExtra("flag", "cancel");
        sendBroadcast(intent);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sign_state == 0) {
            sendFailSign();
        }
    }

    @Override
    public void onSuccess(int type, Object result) {
        if (type == MarketAPI.ACTION_GET_PRODUCT_DETAIL) {
            // 详情接口
            HashMap<String, Object> map = (HashMap<String, Object>) result;
            if (map == null) {
                setConfirmEnabled(false);
            } else if (((String) map.get("packagename")).equals(package_name)) {
                setView(map);
                setConfirmEnabled(true);
            } else {
                setConfirmEnabled(false);
            }
        }
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onError(int type, int code) {
        // After a failed lookup, only close or leaving the screen remain, and both report cancel.
        setConfirmEnabled(false);
        if (mDialog != null) {
            mDialog.dismiss();
        }
    }

}
