package com.jx.market.common.util;

import java.util.Locale;

public class FormatUtil {

    private static final long KB = 1024;
    private static final long MB = KB * 1024;
    private static final long GB = MB * 1024;

    /**
     * Formats a size in bytes with a unit, e.g. 512 gives "512B", 1536 gives "1.50KB" and
     * 5,242,880 gives "5.00MB".
     */
    public static String sizeFormatNum2String(long size) {
        if (size < KB) {
            return size + "B";
        } else if (size < MB) {
            return String.format(Locale.US, "%.2fKB", (double) size / KB);
        } else if (size < GB) {
            return String.format(Locale.US, "%.2fMB", (double) size / MB);
        }
        return String.format(Locale.US, "%.2fGB", (double) size / GB);
    }
}
