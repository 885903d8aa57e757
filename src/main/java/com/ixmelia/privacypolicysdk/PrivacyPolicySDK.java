package com.ixmelia.privacypolicysdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.ixmelia.library.R;
import com.ixmelia.privacypolicysdk.view.QrCodeView;

/**
 * Privacy consent at start-up. The first time, a full-screen page over the calling activity
 * shows the policy summary, links to the terms of service and the privacy policy (each shown as
 * a QR code to read on a phone) and the agree / disagree buttons. Agreeing is remembered, so
 * later starts answer onAgreed at once; disagreeing is not remembered, so the page shows again
 * next time.
 */
public class PrivacyPolicySDK {
    private static final String PREFS_NAME = "privacy_policy_sdk";
    private static final String KEY_AGREED = "agreed";
    static final String TERMS_URL = "http://market.example:9060/uploads/about.html";
    static final String PRIVACY_URL = "http://market.example:9060/uploads/privacy.html";

    private static PrivacyPolicySDK sInstance;

    public static synchronized PrivacyPolicySDK getInstance() {
        if (sInstance == null) {
            sInstance = new PrivacyPolicySDK();
        }
        return sInstance;
    }

    private PrivacyPolicySDK() {
    }

    /**
     * @param appKey the caller's key for this SDK; the consent is kept on the device, so it is
     *               not needed here
     */
    public void init(final Activity activity, String appKey, final PrivacyPolicyCallback callback) {
        final SharedPreferences prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_AGREED, false)) {
            callback.onAgreed();
            return;
        }

        final Dialog dialog = new Dialog(activity, R.style.PolicyTheme);
        dialog.setContentView(R.layout.activity_policy);
        // Only the two buttons end the page.
        dialog.setCancelable(false);

        TextView links = (TextView) dialog.findViewById(R.id.content2);
        String terms = activity.getString(R.string.terms_service);
        String privacy = activity.getString(R.string.privacy_policy);
        String tip = activity.getString(R.string.policy_tip, terms, privacy);
        SpannableString text = new SpannableString(tip);
        setLink(text, tip, terms, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrCode(activity, activity.getString(R.string.termsofService), TERMS_URL);
            }
        });
        setLink(text, tip, privacy, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showQrCode(activity, activity.getString(R.string.privacyPolicy), PRIVACY_URL);
            }
        });
        links.setText(text);
        links.setMovementMethod(LinkMovementMethod.getInstance());

        dialog.findViewById(R.id.btn_agree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean(KEY_AGREED, true).commit();
                dialog.dismiss();
                callback.onAgreed();
            }
        });
        dialog.findViewById(R.id.btn_disagree).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                callback.onDisAgreed();
            }
        });
        dialog.show();
    }

    private static void setLink(SpannableString text, String tip, String label, final View.OnClickListener listener) {
        int start = tip.indexOf(label);
        if (start < 0) {
            return;
        }
        text.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                listener.onClick(widget);
            }
        }, start, start + label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /** A second full-screen page with the QR code of url; back or tc_back returns. */
    private static void showQrCode(Activity activity, String title, String url) {
        final Dialog dialog = new Dialog(activity, R.style.PolicyTheme);
        dialog.setContentView(R.layout.activity_policy_qrcode);
        ((TextView) dialog.findViewById(R.id.tv_control_title)).setText(title);
        ((QrCodeView) dialog.findViewById(R.id.qrcode_view)).setData(url);
        dialog.findViewById(R.id.tc_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
