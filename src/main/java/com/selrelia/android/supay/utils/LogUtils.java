/*
 * Debug logging that does nothing unless BuildConfig.LOG_DEBUG is true.
 */
package com.selrelia.android.supay.utils;

import android.util.Log;

import com.selrelia.android.supay.activity.BuildConfig;

/**
 * 调试日志，由 BuildConfig.LOG_DEBUG 控制
 */
public class LogUtils {

    private static final String POSTBE_TAG = "postbe";

    public static void print(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            // String.valueOf turns a null tag or message into "null" instead of failing.
            Log.d(String.valueOf(tag), String.valueOf(msg));
        }
    }

    /**
     * 统计(postbe)请求日志
     */
    public static void printPosbe(String tag, String msg) {
        if (BuildConfig.LOG_DEBUG) {
            // All statistics lines share the one postbe tag, with the caller's tag folded into the
            // message.
            Log.d(POSTBE_TAG, tag + ": " + msg);
        }
    }
}
