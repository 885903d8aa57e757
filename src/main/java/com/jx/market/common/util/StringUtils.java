package com.jx.market.common.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class StringUtils {

    /**
     * The text of the data file uuid.dat that the market hands to other apps: Base64 of the
     * UTF-8 text, as Session writes it.
     */
    public static String decode(String text) {
        return new String(Base64.decode(text, Base64.DEFAULT), StandardCharsets.UTF_8);
    }
}
