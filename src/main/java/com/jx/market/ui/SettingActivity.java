/*
 * Settings screen. It loads the auto-install and auto-delete flags from Session into two switches
 * and writes each change back. It also opens the download manager screen, shows the version name,
 * and runs an update check through UpdateHelper. The layout variant depends on whether
 * MyApplication reports a circular screen. Either switch can be toggled by the switch itself or by
 * a tap on its surrounding row.
 */
package com.jx.market.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.widget.BaseActivity;
import com.dalvidor.update.UpdateHelper;
import com.dalvidor.update.listener.ForceListener;
import com.dalvidor.update.listener.UpdateListener;
import com.dalvidor.update.type.UpdateType;

public class SettingActivity extends BaseActivity {
    Session mSession;
    ScrollView mScrollView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The same view ids are looked up below for either layout, so both layouts must define all
        // of them.
        setContentView( MyApplication.getInstance().isCircleScreen() ? R.layout.activity_setting_circle : R.layout.activity_setting);

        mSession = Session.get(this);

        mScrollView = (ScrollView)findViewById(R.id.setting_scroll_view);

        TextView channelAndVersionTv = (TextView)findViewById(R.id.channel_and_version_tv);
        // This label is fixed text, unlike tv_cur_version in initView, which reads the version
        // name from Session.
        channelAndVersionTv.setText("xsm_A | adult |  V1.3.6");


        ImageView imgBack = (ImageView)findViewById(R.id.img_back);
        TextView title = (TextView)findViewById(R.id.txt_title);
        title.setText(getString(R.string.menu_4));

        imgBack.setOnClickListener(new View.OnClickListener() {

            public void onClick(View view) {
                finish();
            }
        });

        initView();

        MyApplication.getInstance().addActivity(this);
        MobclickAgentUtil.onEventPage(this, "设置页面");

        knobEventEncoder.setScrollView(mScrollView);
    }

    private void initView(){
        final Switch autoInstallSwitch = (Switch)findViewById(R.id.checkbox1);
        // The saved value is applied before the listener is attached, so loading it does not write
        // it back to Session.
        autoInstallSwitch.setChecked(mSession.getSettingAutoInstalled());
        autoInstallSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {

                mSession.setSettingAutoInstalled(isChecked);
            }
        });
        View autoInstalledLayout = findViewById(R.id.rl_switch_1);
        autoInstalledLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // setChecked also fires the switch's change listener, which saves the new value.
                // The save that follows then writes the same value a second time.
                if(autoInstallSwitch.isChecked()){
                    autoInstallSwitch.setChecked(false);
                }
                else{
                    autoInstallSwitch.setChecked(true);
                }
                mSession.setSettingAutoInstalled(autoInstallSwitch.isChecked());
            }
        });

        final Switch autoDeleteSwitch = (Switch)findViewById(R.id.checkbox2);
        autoDeleteSwitch.setChecked(mSession.getSettingAutoDeleted());
        autoDeleteSwitch.setOnCheckedChangeListener(new Switch.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                mSession.setSettingAutoDeleted(isChecked);
            }
        });
        View autoDeletedLayout = findViewById(R.id.rl_switch_2);
        autoDeletedLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {

                // Same row-tap toggle as the auto-install row, for the auto-delete flag.
                if(autoDeleteSwitch.isChecked()){
                    autoDeleteSwitch.setChecked(false);
                }
                else{
                    autoDeleteSwitch.setChecked(true);
                }
                mSession.setSettingAutoDeleted(autoDeleteSwitch.isChecked());
            }
        });

        View downloadMgrView = (View)findViewById(R.id.layout_file_download_mgr);
        downloadMgrView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(SettingActivity.this, FileManagerActivityV2.class);
                startActivity(intent);
            }
        });

        View autoUpdateView = (View)findViewById(R.id.layout_update_mgr);
        autoUpdateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                autoUpdate();
            }
        });
        TextView tvCurVersion = (TextView)findViewById(R.id.tv_cur_version);
        // Shows the version name from Session in brackets, e.g. "[V2.0]" for a version name of
        // "2.0".
        tvCurVersion.setText("[V" + mSession.getVersionName() + "]");
    }
    /**
     * Configures the shared UpdateHelper for a check and starts it with this activity. A toast
     * tells the user when no newer version exists, or shows the helper's error message when the
     * check fails. onUserCancel is empty, so cancelling leaves this screen as it is.
     */
    private void autoUpdate(){
        UpdateHelper.getInstance()
                .setUpdateType(UpdateType.checkupdate) // update type
                .setForceListener(new ForceListener(){

                    @Override
                    public void onUserCancel(boolean update) {

                    }
                })  // enforce listening
                .setUpdateListener(new UpdateListener(){

                    @Override
                    public void noUpdate() {
                        Toast.makeText(MyApplication.getInstance(), getString(R.string.no_new_version),
                                Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onCheckError(int code, String errorMsg) {
                        Toast.makeText(MyApplication.getInstance(), errorMsg,
                                Toast.LENGTH_SHORT).show();
                    }
                })  // update listener
                .check(this);
    }

    /**
     * Public with a single View parameter, the form that a layout's onClick attribute calls. It
     * finishes the screen just as the back image does.
     */
    public void back(View view) {
        this.finish();
    }
}
