/*
 * Static formatters for fixed-width date, time and amount strings.
 */
package com.selrelia.android.supay.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 日期、时间和金额格式化
 */
public class FormatUtil {

    /**
     * yyyyMMdd 转为 yyyy-MM-dd
     */
    public static String DateDiv(String date) {
        // Assumes the fixed yyyyMMdd layout: input shorter than 6 characters throws
        // StringIndexOutOfBoundsException, and everything after position 6 becomes the day part.
        return date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6);
    }

    /**
     * HHmmss 转为 HH:mm:ss
     */
    public static String timeDiv(String time) {
        return time.substring(0, 2) + ":" + time.substring(2, 4) + ":" + time.substring(4);
    }

    /**
     * 金额保留两位小数，如 "12" 转为 "12.00"
     */
    public static String StringFormatWith2Dec(String amount) {
        // BigDecimal avoids binary rounding, so "1.005" becomes "1.01". Non-numeric input throws
        // NumberFormatException.
        return new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    /**
     * 保留两位小数
     */
    public static String getFloat(double num) {
        return new DecimalFormat("0.00").format(num);
    }
}
