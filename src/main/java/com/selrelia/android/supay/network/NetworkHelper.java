/*
 * Reports whether the device has an active, connected network.
 */
package com.selrelia.android.supay.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkHelper {

    /**
     * 当前是否有已连接的网络
     */
    public static boolean isNetworkConnect(Context context) {
        // Any failure, such as a null context, is reported as not connected instead of being
        // thrown.
        try {
            ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = connectMgr.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            return false;
        }
    }
}
