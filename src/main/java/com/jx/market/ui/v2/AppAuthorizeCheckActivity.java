/*
 * Notice screen that shows a fixed code and the device model. Tapping its OK button ends the whole
 * app process with System.exit instead of finishing only this screen.
 */
package com.jx.market.ui.v2;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.util.DeviceUtil;

public class AppAuthorizeCheckActivity extends BaseActivity implements View.OnClickListener {
    private TextView companyinfo;

    @Override
    protected int getLayoutID() {
        return R.layout.authorization_check_layout;
    }

    @Override
    protected void initView() {
        companyinfo = findViewById(R.id.authorization_check_company_info);
        findViewById(R.id.authorization_check_btn_ok).setOnClickListener(this);
    }

    @Override
    protected void initData() {
        // The text is the fixed code, then " m-" and the model reported by DeviceUtil.
        companyinfo.setText("c-xsm_A" + " m-" + DeviceUtil.getDeviceModel());
    }

    @Override
    protected void initListener() {
    }

    @Override
    public void onClick(View v) {
        System.exit(0);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
