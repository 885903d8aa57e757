package com.jx.market.ui.v2;

import android.app.Fragment;
import android.view.View;

public abstract class BaseFragment extends Fragment {
    /**
     * 供 onScroll 监听用,获取 Fragment 对应返回的 ScrollView
     */
    protected abstract View getScrollView();
}
