/*
 * Full-screen dialog that shows a background image loaded from a URL through Glide, and reports
 * taps to an optional listener before it dismisses itself. Callers chain setImageBg and
 * setListener before the first show, because the image is only requested while the dialog's views
 * are created. Touches outside the content do not cancel it.
 */
package com.jx.market.ui.v2.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.RequestOptions;
import com.jx.market.R;
import com.jx.market.ui.v2.util.GlideHelper;

public class LiBaoDialog extends Dialog implements View.OnClickListener{
    private OnBtnListener listener;
    private Context mContext;
    private ImageView mImgBg;
    private ImageView mImgGo;
    private ImageView mImgClose;
    private String mStrBgUrl;

    public LiBaoDialog setListener(OnBtnListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Read only in initView, which runs from onCreate, so the URL must be set before the dialog is
     * first shown to take effect.
     */
    public LiBaoDialog setImageBg(String url) {
        this.mStrBgUrl = url;
        return this;
    }

    public LiBaoDialog(Context context) {
        super(context, R.style.dialog);
    }

    public LiBaoDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        this.mContext = context;
    }

    public LiBaoDialog(@NonNull Context context, int themeResId, OnBtnListener listene) {
        super(context, themeResId);
        this.mContext = context;
        this.listener = listene;
    }

    protected LiBaoDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        this.mContext = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.libao_dialog_linear);
        // Makes the window fill the screen in both directions instead of wrapping the layout's
        // size.
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setCanceledOnTouchOutside(false);
        initView();
    }

    public void initView() {
        mImgBg = findViewById(R.id.img_bg);
        mImgGo = findViewById(R.id.img_go);
        mImgClose = findViewById(R.id.img_close);
        mImgBg.setOnClickListener(this);
        mImgGo.setOnClickListener(this);
        mImgClose.setOnClickListener(this);

        // The placeholder shows while the load runs, and a null URL makes Glide show the fallback
        // image, which here is the same drawable.
        GlideHelper.CreatedGlide().load(mStrBgUrl)
                .apply(new RequestOptions().placeholder(R.mipmap.libao_img).fallback(R.mipmap.libao_img))
                .into(mImgBg);
    }

    public interface OnBtnListener{
         void onClick(Dialog dialog, int type);
    }

    @Override
    public void onClick(View v) {
        // The background and go button share one branch and report type 1; the close button
        // reports type 2. Any other view is ignored.
        switch (v.getId()) {
            case R.id.img_bg:
            case R.id.img_go:
                // The listener runs before dismiss, so it still gets a showing dialog it can use.
                if (listener != null) listener.onClick(this, 1);
                dismiss();
                break;
            case R.id.img_close:
                if (listener != null) listener.onClick(this, 2);
                dismiss();
                break;
        }
    }

}
