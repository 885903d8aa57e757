package com.jx.market.ui.v2.util;

import android.content.Context;

import com.jx.market.common.util.DeviceUtil;

/**
 * Screen size in pixels; the same values as DeviceUtil.
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return DeviceUtil.getDeviceWidth(context);
    }

    public static int getScreenHeight(Context context) {
        return DeviceUtil.getDeviceHeight(context);
    }
}
