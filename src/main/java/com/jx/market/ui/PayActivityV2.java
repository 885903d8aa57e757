package com.jx.market.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.observer.ObserverManager;

/**
 * Gift-pack payment: PayActivity's QR code of "pay_url", with "title" in the title bar and the
 * description "name" above the code.
 */
public class PayActivityV2 extends PayActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            return;
        }
        String title = extras.getString("title");
        String name = extras.getString("name");
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.txt_title)).setText(title);
            // PayActivity put the name in the title; with a title it goes on its own line.
            if (!TextUtils.isEmpty(name)) {
                TextView desc = (TextView) findViewById(R.id.txt_account_uid);
                desc.setText(name);
                desc.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Screens waiting on a purchase (e.g. ProductDetailActivityV3) hear that the pay screen closed.
        ObserverManager.getInstance().notifyObserver("PayActivityFinished");
    }
}
