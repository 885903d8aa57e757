/*
 * Shows the account page: the user id, the bound-phone state and the balance, plus two links that
 * open fixed web pages. onCreate lays out the views, fills in the id from the application's watch
 * uid or the session uid, and shows a loading dialog. Each onResume then sends one of two
 * MarketAPI requests, chosen by whether the watch uid is non-zero. Replies return through the
 * ApiRequestListener callbacks: onSuccess writes the returned values into the text views and
 * dismisses the dialog, and onError dismisses it and shows a toast. Row two opens the WeChat
 * binding page and row three the account page, each behind a fast-click check.
 */
package com.jx.market.ui.v2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.tu.loadingdialog.LoadingDailog;
import com.jx.market.R;
import com.jx.market.common.MyApplication;
import com.jx.market.common.net.ApiAsyncTask;
import com.jx.market.common.net.MarketAPI;
import com.jx.market.common.session.Session;
import com.jx.market.common.util.MobclickAgentUtil;
import com.jx.market.common.util.Utils;
import com.jx.market.common.util.ZyLog;
import com.jx.market.common.widget.BaseActivity;
import com.jx.market.common.widget.ClickURLSpan;
import com.jx.market.common.widget.IosAlertDialog;
import com.jx.market.ui.v2.util.V2Utils;

import java.util.HashMap;

public class V2UserInfoActivity extends BaseActivity implements View.OnClickListener, ApiAsyncTask.ApiRequestListener {
    /**
     * Rows one to three of the layout. Only rows two and three react to taps, and row two is
     * hidden once the reply reports the phone as bound.
     */
    private View v1, v2, v3;
    private TextView tv1, tv2, tv3;
    private TextView action2, action3;
    /**
     * Created and shown only in onCreate; requests sent on later resumes run without showing it
     * again.
     */
    private LoadingDailog mDialog = null;
    private TextView tv_about, tv_about2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MyApplication.getInstance().isCircleScreen() ? R.layout.v2_activity_userinfo_circle : R.layout.v2_activity_userinfo);
        MyApplication.getInstance().addActivity(this);
        initView();
        // initData needs the text views found by initView, so these two calls keep this order.
        initData();
        MobclickAgentUtil.onEventPage(this, "账户余额");

        // The dialog can be dismissed with back or an outside touch; the code itself dismisses it
        // when a HashMap response arrives in onSuccess, when a request fails, or when the page
        // closes.
        if (mDialog == null) {
            mDialog = new LoadingDailog.Builder(this).setMessage("Loading...").setCancelable(true)
                    .setCancelOutside(true).create();
        }
        mDialog.show();
    }

    private void initView() {
        ImageView imgBack = (ImageView) findViewById(R.id.img_back);
        TextView tv = (TextView) findViewById(R.id.txt_title);
        tv.setText(getString(R.string.menu_0));
        imgBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        v1 = findViewById(R.id.item_cl1);
        v2 = findViewById(R.id.item_cl2);
        v3 = findViewById(R.id.item_cl3);
        v2.setOnClickListener(this);
        v3.setOnClickListener(this);

        tv1 = (TextView) findViewById(R.id.item_value1);
        tv2 = (TextView) findViewById(R.id.item_value2);
        tv3 = (TextView) findViewById(R.id.item_value3);
        action2 = (TextView) findViewById(R.id.item_action2);
        action3 = (TextView) findViewById(R.id.item_action3);

        tv_about = (TextView) findViewById(R.id.about);
        tv_about2 = (TextView) findViewById(R.id.about2);
        // Both about links open WebViewActivity with a fixed page URL; a failure to start it is
        // logged rather than thrown.
        tv_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(V2UserInfoActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://watch.example:9060/uploads/about.html");
                    startActivity(intent);
                } catch (Exception e) {
                    ZyLog.d("zt", "setLinkClickable Exception:" + e.getMessage());
                }
            }
        });

        tv_about2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = new Intent(V2UserInfoActivity.this, WebViewActivity.class);
                    intent.putExtra("url", "http://watch.example:9060/uploads/privacy.html");
                    startActivity(intent);
                } catch (Exception e) {
                    ZyLog.d("zt", "setLinkClickable Exception:" + e.getMessage());
                }
            }
        });
    }

    /**
     * Parses the HTML, then for each URLSpan found lays a ClickURLSpan over the same range so that
     * a tap opens the link inside WebViewActivity. The original URLSpan stays in the text as well.
     */
    private CharSequence getClickableHtml(String html) {
        Spanned spannedHtml = Html.fromHtml(html);
        SpannableStringBuilder clickableHtmlBuilder = new SpannableStringBuilder(spannedHtml);
        URLSpan urls[] = clickableHtmlBuilder.getSpans(0, spannedHtml.length(), URLSpan.class);
        for (URLSpan span : urls) {
            setLinkClickable(clickableHtmlBuilder, span);
        }
        return clickableHtmlBuilder;
    }

    private void setLinkClickable(final SpannableStringBuilder clickableHtmlBuilder, final URLSpan urlSpan) {
        // The new span copies the start, end and flags of the link it covers.
        int start = clickableHtmlBuilder.getSpanStart(urlSpan);
        int end = clickableHtmlBuilder.getSpanEnd(urlSpan);
        int flags = clickableHtmlBuilder.getSpanFlags(urlSpan);
        ClickURLSpan clickableSpan = new ClickURLSpan() {
            public void onClick(View view) {
                Log.d("zt", "setLinkClickable ");
                try {
                    // The URL is read from the captured span when the link is tapped, not when the
                    // span is built.
                    String url = urlSpan.getURL();
                    Intent intent = new Intent(V2UserInfoActivity.this, WebViewActivity.class);
                    intent.putExtra("url", url);
                    startActivity(intent);
                } catch (Exception e) {
                    ZyLog.d("zt", "setLinkClickable Exception:" + e.getMessage());
                }
            }
        };
        clickableHtmlBuilder.setSpan(clickableSpan, start, end, flags);
    }

    private void initData() {
        // A non-zero watch uid is shown as a decimal number, so a watch uid of 1234 gives "1234";
        // otherwise the session's uid string is shown.
        if (MyApplication.getInstance().getWatch_uid() != 0) {
            tv1.setText("" + MyApplication.getInstance().getWatch_uid());
        } else {
            tv1.setText(mSession.getUid());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same non-zero watch-uid test as initData to choose between the money request
        // and the user request. The request is sent again every time this page resumes.
        if (MyApplication.getInstance().getWatch_uid() != 0){
            MarketAPI.apiv2_getMoney(getApplicationContext(), this);
        } else {
            MarketAPI.getV2GetUser(getApplicationContext(), this);
        }
    }

    @Override
    protected void onDestroy() {
        MyApplication.getInstance().delActivity(this);
        // Dismissing here keeps the dialog from outliving the page when no reply arrived or a
        // reply path skipped the dismissal.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        // When V2Utils.isFastClick() returns false, the tap is dropped before any page opens.
        if (!V2Utils.isFastClick()) {
            return;
        }
        Intent intent;
        switch (view.getId()) {
            case R.id.item_cl2:
                intent =new Intent();
                intent.setClass(this,V2WeixinOpenActivity.class);
                startActivity(intent);
                break;
            case R.id.item_cl3:
                // When isFwatch() holds and no watch uid is set, a toast is shown instead of
                // opening the account page. When a watch uid exists or isFwatch() is false, the
                // page opens and the tap is logged.
                if (isFwatch() && MyApplication.getInstance().getWatch_uid() == 0) {
                    //提醒一下
                    Utils.makeEventToast(this, getString(R.string.no_bind_phone), false);
                } else {
                    intent =new Intent();
                    intent.setClass(this, V2AccountActivity.class);
                    startActivity(intent);
                    MobclickAgentUtil.onEventShowPayPage(this, "账号余额选项点击");
                }
                break;
        }
    }

    @Override
    public void onSuccess(int tag, Object obj) {
        if (obj instanceof HashMap) {
            // Tag 16 replies are read for watch_userid, money and chargeurl; a reply with any
            // other tag is read for money and phone.
            if (tag == 16) {
                int watch_userid = 0;
                String moeny = "0";
                String chargeurl = "";
                HashMap item = (HashMap) obj;
                if (item != null) {
                    // The value must be an Integer in the map; the cast unboxes it, so a missing
                    // value throws here rather than falling back to 0.
                    watch_userid = (int) item.get("watch_userid");
                    moeny = (String) item.get("money");
                    chargeurl = (String) item.get("chargeurl");
                    // Only a non-empty charge URL is passed to the application; an empty or absent
                    // one is not.
                    if (!TextUtils.isEmpty(chargeurl))
                        MyApplication.getInstance().setChargeUrl(chargeurl);
                }
                tv1.setText("" + watch_userid);
                tv3.setText(moeny);
                // A zero user id on an isFwatch() device brings up a reminder that cannot be
                // cancelled and shows the device IMEI. Its only button closes this page.
                if (watch_userid == 0) {
                    if (isFwatch()) {
                        // Showing a dialog for a finishing activity would fail, so this check
                        // comes first. Returning here also skips the loading-dialog dismissal
                        // below, which leaves that dismissal to onDestroy.
                        if (isFinishing()) return;
                        final IosAlertDialog iosAlertDialog = new IosAlertDialog(this).builder();
                        iosAlertDialog.setCancelable(false);
                        iosAlertDialog.setTitle(getString(R.string.kindly_reminder));
                        iosAlertDialog.setMsg(getString(R.string.t5) + " \n" + Session.get(getApplicationContext()).getIMEI())
                                .setPositiveButton(getString(R.string.i_knnow), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        finish();
                                    }
                                })
                                .show();
                    }
                }
            } else {
                HashMap item = (HashMap) obj;
                String moeny = (String) item.get("money");
                String phone = (String) item.get("phone");
                tv3.setText(moeny);
                // The phone field doubles as a status. The exact text 已绑定 hides the bind row and
                // any other value keeps it visible; row two shows the text either way.
                if ("已绑定".equals(phone)) {
                    v2.setVisibility(View.GONE);
                } else
                    v2.setVisibility(View.VISIBLE);
                tv2.setText(phone);
            }
            // The dialog is dismissed for both reply kinds once the views are filled.
            if (mDialog != null) {
                mDialog.dismiss();
            }
        } else {
            // A reply the parser rejects (a non-zero status) is a failed request.
            onError(tag, 0);
        }
    }

    @Override
    public void onError(int tag, int errno) {
        if (mDialog != null) {
            mDialog.dismiss();
        }
        Utils.makeEventToast(this, getString(R.string.alert_dialog_error), false);
    }
}
