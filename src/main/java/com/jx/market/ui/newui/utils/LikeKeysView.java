/*
 * Shows suggested search keys inside one text view: a leading icon, then each key as a clickable,
 * orange, non-underlined span, with comma separators between keys. Callers pass a listener and a
 * list, then call notifyDataSetChanged to rebuild the text. Tapping a span sends its key to the
 * listener.
 */
package com.jx.market.ui.newui.utils;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import com.jx.market.R;

import java.util.List;

/**
 * 描述:  输入框中的猜你想搜
 */
public class LikeKeysView extends AppCompatTextView {
    private Context mContext;
    private List<String> list;
    private int size;
    private OnItemClickLisener onItemClickLisener;

    public LikeKeysView(Context context) {
        this(context, null);
    }

    public LikeKeysView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);

    }

    public LikeKeysView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mContext = context;
    }

    public void setOnItemClickLisener(OnItemClickLisener onItemClickLisener) {
        this.onItemClickLisener = onItemClickLisener;
    }

    /**
     * Keeps the caller's list and caches its size. Nothing is drawn until notifyDataSetChanged,
     * and a null list throws here.
     */
    public void setList(List<String> list) {
        this.list = list;
        size = list.size();
    }

    public void notifyDataSetChanged() {
        // A null or empty list returns early and leaves the previous text on screen.
        if (null != list && list.size() > 0) {
            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(setImageSpan()).append("  ");
            for (int i = 0; i < list.size(); i++) {
                builder.append(setClickableSpan(list.get(i)));
                // Trace with [a, b]: icon, two spaces, a, " , ", b, then one trailing space.
                if (i != list.size() - 1) {
                    builder.append(" , ");
                } else {
                    builder.append(" ");
                }
            }
            setText(builder);
            // Without this movement method the clickable spans would not receive taps.
            setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    public SpannableString setClickableSpan(final String key) {
        SpannableString word = new SpannableString(key);
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                if (onItemClickLisener != null) {
                    onItemClickLisener.onItemClick(key);
                }

                Log.d("aeee", "getWord=" + key);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // ARGB colour with full alpha; the underline is turned off so the keys do not look
                // like links.
                ds.setColor(Color.parseColor("#FFF29100"));
                ds.setUnderlineText(false);
            }
        };
        // EXCLUSIVE_EXCLUSIVE keeps separators appended next to the word out of the span, so only
        // the key itself is clickable.
        word.setSpan(clickableSpan, 0, word.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return word;
    }

    private SpannableString setImageSpan() {
        // One space serves as the character that the ImageSpan replaces with the icon, covering
        // index 0 to 1.
        SpannableString spannableString = new SpannableString(" ");
        spannableString.setSpan(
                new ImageSpan(getContext(), R.mipmap.blue_like, ImageSpan.ALIGN_BASELINE), 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public interface OnItemClickLisener {
        void onItemClick(String key);
    }
}
