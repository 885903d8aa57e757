/*
 * Shows the About screen: a title bar whose back icon closes the screen, three rows that open the
 * about QR screen, open the privacy QR screen or run an update check, and a fixed version label.
 * onCreate binds the views, wires the back icon and calls initView for the rows. It then registers
 * the screen with the application and logs a page event. The update row goes through autoUpdate,
 * which configures the shared UpdateHelper and reports the outcome as a toast.
 */
package com.jx.market.ui.newui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.widget.BaseActivity;
import com.dalvidor.update.UpdateHelper;
import com.dalvidor.update.listener.ForceListener;
import com.dalvidor.update.listener.UpdateListener;
import com.dalvidor.update.type.UpdateType;

public class AboutUsActivity extends BaseActivity{
    ScrollView mScrollView;

    Session mSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_aboutus);
        mSession = Session.get(this);
        mScrollView=findViewById(R.id.aboutus_scroll_view);

        ImageView back = (ImageView) findViewById(R.id.img_back);
        TextView title = (TextView) findViewById(R.id.txt_title);
        title.setText(getString(R.string.menu_6));
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        initView();

        // Hands the screen to the application object once setup is done, as TabLayoutMainActivity
        // also does in its onCreate.
        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "关于");
        knobEventEncoder.setScrollView(mScrollView);

    }

    private void initView() {

        findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AboutUsActivity.this, UserAboutQRCodeActivity.class);
                startActivity(intent);
            }
        });


        findViewById(R.id.layout_privacy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(AboutUsActivity.this, UserPrivacyQRCodeActivity.class);
                startActivity(intent);
            }
        });


        findViewById(R.id.layout_update_mgr).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoUpdate();
            }
        });

        TextView tv_cur_version = (TextView) findViewById(R.id.tv_cur_version);
        // The version label is a literal, not read from the installed package, so it has to be
        // edited by hand when the release changes.
        tv_cur_version.setText("xsm_A | adult |  V1.3.6");

    }
    /**
     * Runs a check-only update through the shared UpdateHelper singleton. Each call sets the type
     * and both listeners again before check, so a later call replaces the callbacks of an earlier
     * one. A user cancel of a forced update is ignored. No update shows the no_new_version toast,
     * and a failed check shows the message that comes with the error code.
     */
    private void autoUpdate() {
        UpdateHelper.getInstance().setUpdateType(UpdateType.checkupdate).setForceListener(new ForceListener() {
            @Override
            public void onUserCancel(boolean cancelNotFormeUpdate) {

            }
        }).setUpdateListener(new UpdateListener() {
            @Override
            public void noUpdate() {
                Utils.makeEventToast(AboutUsActivity.this, getString(R.string.no_new_version), false);
            }

            @Override
            public void onCheckError(int code, String msg) {
                Utils.makeEventToast(AboutUsActivity.this, msg, false);
            }
        }).check(AboutUsActivity.this);
    }

    /**
     * Closes the screen like the back icon does; the public View-argument signature fits a layout
     * onClick attribute.
     */
    public void back(View view) {
        finish();
    }

}
