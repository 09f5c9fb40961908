/*
 * Sets a shared static flag to 1 whenever its broadcast arrives; nothing here resets it.
 */
package com.selrelia.android.supay.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 覆盖安装广播：置 flag 为1，MainActivity 据此清空本地引导配置
 */
public class CoverInstallsReceiver extends BroadcastReceiver {

    /**
     * Static and starting at 0, so a value of 1 only shows that a broadcast arrived since the
     * process started.
     */
    public static int flag;

    @Override
    public void onReceive(Context context, Intent intent) {
        flag = 1;
    }
}
