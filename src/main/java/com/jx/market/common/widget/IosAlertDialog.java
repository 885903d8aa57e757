/*
 * Builds the alert in two phases. builder() inflates the layout, hides every part and wraps it in
 * a themed Dialog. The setters fill in text and only raise flags, and show() makes the flagged
 * parts visible. The setters and setCancelable use the views and the dialog that builder()
 * creates, so calling them before builder() throws a NullPointerException. The divider between the
 * buttons appears only when both buttons are set.
 */
package com.jx.market.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jx.market.R;

/**
 * An iOS-style alert: title, message and up to two buttons side by side. Build it with
 * {@code new IosAlertDialog(context).builder()}, set its parts, then {@link #show()}. A button
 * click runs its listener and then closes the dialog.
 */
public class IosAlertDialog {
    /**
     * Used in builder() to inflate the layout and to read the screen width.
     */
    private final Context context;
    private Dialog dialog;
    private TextView txtTitle;
    private TextView txtMsg;
    private TextView btnNeg;
    private TextView btnPos;
    private View btnLine;
    /**
     * These flags record which parts a setter filled. Only show() reads them, so a part set after
     * show() stays hidden until show() runs again.
     */
    private boolean showTitle = false;
    private boolean showMsg = false;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;

    public IosAlertDialog(Context context) {
        this.context = context;
    }

    public IosAlertDialog builder() {
        View view = LayoutInflater.from(context).inflate(R.layout.view_ios_alert_dialog, null);
        txtTitle = (TextView) view.findViewById(R.id.ios_dialog_title);
        txtMsg = (TextView) view.findViewById(R.id.ios_dialog_msg);
        btnNeg = (TextView) view.findViewById(R.id.ios_dialog_btn_neg);
        btnPos = (TextView) view.findViewById(R.id.ios_dialog_btn_pos);
        btnLine = view.findViewById(R.id.ios_dialog_btn_line);
        // Every part starts hidden so that parts never set stay out of the layout.
        txtTitle.setVisibility(View.GONE);
        txtMsg.setVisibility(View.GONE);
        btnNeg.setVisibility(View.GONE);
        btnPos.setVisibility(View.GONE);
        btnLine.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.IosAlertDialogStyle);
        // The card takes 85% of the screen width; its height follows the content.
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.85f);
        // On a 1080-pixel-wide display the width is (int) (1080 * 0.85) = 918 pixels. Because the
        // view was inflated with a null parent, these params are the ones that size it.
        dialog.setContentView(view, new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public IosAlertDialog setTitle(String title) {
        showTitle = true;
        txtTitle.setText(title);
        return this;
    }

    public IosAlertDialog setMsg(String msg) {
        showMsg = true;
        txtMsg.setText(msg);
        return this;
    }

    /**
     * When false, the back key and outside touches no longer close the dialog; only a button does.
     */
    public IosAlertDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public IosAlertDialog setPositiveButton(String text, View.OnClickListener listener) {
        showPosBtn = true;
        // Calling this again replaces both the text and the listener of the same button.
        bindButton(btnPos, text, listener);
        return this;
    }

    public IosAlertDialog setNegativeButton(String text, View.OnClickListener listener) {
        showNegBtn = true;
        bindButton(btnNeg, text, listener);
        return this;
    }

    /** A button click runs the caller's listener, then closes the dialog. */
    private void bindButton(TextView button, String text, final View.OnClickListener listener) {
        button.setText(text);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener is allowed; the button then only closes the dialog.
                if (listener != null) {
                    listener.onClick(v);
                }
                // This runs after the listener whatever the listener does, so every button click
                // closes this dialog.
                dialog.dismiss();
            }
        });
    }

    public void show() {
        if (showTitle) {
            txtTitle.setVisibility(View.VISIBLE);
        }
        if (showMsg) {
            txtMsg.setVisibility(View.VISIBLE);
        }
        if (showPosBtn) {
            btnPos.setVisibility(View.VISIBLE);
        }
        if (showNegBtn) {
            btnNeg.setVisibility(View.VISIBLE);
        }
        // One button alone gets no divider.
        if (showPosBtn && showNegBtn) {
            btnLine.setVisibility(View.VISIBLE);
        }
        dialog.show();
    }
}
