package com.jx.market.common.widget;

import android.text.style.ClickableSpan;

/**
 * A link span whose click action is given by the subclass (see V2UserInfoActivity, which turns
 * the links of an HTML text into spans that open the in-app web view).
 */
public abstract class ClickURLSpan extends ClickableSpan {

    public ClickURLSpan() {
        super();
    }
}
