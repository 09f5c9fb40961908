/*
 * Static helpers that stop and release card reader tools when a page ends or a step fails, and
 * reset the saved link state in SwipeCardParams. closeResource3 releases the two itron tools and
 * then the Bluetooth and audio tools through closeNewLand. closeResource4 only disconnects and
 * clears isDeviceConnect. closeResourceforChoice disconnects the itron tools first and then does
 * everything closeResource3 does.
 */
package com.selrelia.android.supay.device.itron;

import android.app.Activity;
import android.content.Context;

import com.selrelia.android.supay.device.AudioImpl;
import com.selrelia.android.supay.device.BluetoothImpl;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.utils.LogUtils;

/**
 * 刷卡器资源释放。Every tool argument may be null.
 */
public class ToolStatic {

    /**
     * 页面销毁时释放刷卡器。The itron Bluetooth link stays open for the next page
     * (SwipeCardParams.isDeviceConnect); the tools themselves are let go.
     */
    public static void closeResource3(Context context, I21BluetoohTool i21bTool,
            KeyBoardBlueTool keyBluetoohTool, BluetoothImpl bluetoothTools, AudioImpl audioTools) {
        // For each tool the order is stop searching, release, then closeSingle; each tool has its
        // own try, so an exception from the i21 tool still lets the keyboard tool and the other
        // readers be released.
        try {
            if (i21bTool != null) {
                i21bTool.stopSearchDevices();
                i21bTool.release();
                i21bTool.closeSingle();
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "i21 release failed " + e);
        }
        try {
            if (keyBluetoohTool != null) {
                keyBluetoohTool.stopSearchDevices();
                keyBluetoohTool.release();
                keyBluetoohTool.closeSingle();
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "keyboard release failed " + e);
        }
        closeNewLand(context, bluetoothTools, audioTools);
    }

    /**
     * 签到或交易失败后断开刷卡器，页面保留。A new findDevice links again through
     * SwipeCardParams.deviceToConnect.
     */
    public static void closeResource4(Activity activity, I21BluetoohTool i21bTool,
            KeyBoardBlueTool keyBluetoohTool, BluetoothImpl bluetoothTools, AudioImpl audioTools) {
        try {
            if (i21bTool != null) {
                i21bTool.stopWaitOper();
                i21bTool.disConnect();
                // The flag is cleared only after disConnect returns; if it throws, the flag stays
                // as it was and every later tool in this try is skipped.
                SwipeCardParams.getInstance().isDeviceConnect = false;
            }
            if (keyBluetoohTool != null) {
                keyBluetoohTool.stopWaitOper();
                keyBluetoohTool.disConnect();
                SwipeCardParams.getInstance().isDeviceConnect = false;
            }
            if (bluetoothTools != null) {
                // AudioImpl's disconnect runs on its own thread, so it may still be going on when
                // this method returns.
                bluetoothTools.disconnect();
            }
            if (audioTools != null) {
                audioTools.disconnect();
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "disconnect failed " + e);
        }
    }

    /**
     * 选择刷卡器页面销毁：the chosen reader is bound by now or not at all, so the itron link is
     * closed as well.
     */
    public static void closeResourceforChoice(Activity activity, I21BluetoohTool i21bTool,
            KeyBoardBlueTool keyBluetoohTool, BluetoothImpl bluetoothTools, AudioImpl audioTools) {
        try {
            if (i21bTool != null) {
                // Disconnected here because closeResource3 on its own leaves the itron link open.
                i21bTool.disConnect();
            }
            if (keyBluetoohTool != null) {
                keyBluetoohTool.disConnect();
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "disconnect failed " + e);
        }
        closeResource3(activity, i21bTool, keyBluetoohTool, bluetoothTools, audioTools);
    }

    private static void closeNewLand(Context context, BluetoothImpl bluetoothTools, AudioImpl audioTools) {
        try {
            if (bluetoothTools != null) {
                // Discovery is cancelled before the link is dropped and the receiver removed.
                bluetoothTools.cancelDiscovery();
                bluetoothTools.disconnect();
                // Pages unregister it themselves before dropping the tool; one still held is registered.
                context.unregisterReceiver(bluetoothTools.discoveryReciever);
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "bluetooth release failed " + e);
        }
        try {
            if (audioTools != null) {
                audioTools.disconnect();
            }
        } catch (Exception e) {
            LogUtils.print("ToolStatic", "audio release failed " + e);
        }
    }

    /**
     * 忘记已连接的刷卡器（退出登录、修改密码、重新绑定）。The next reader signs in again.
     */
    public static void clearLinkInfo() {
        // Target, connected flag and sign flag are reset together, so the next reader starts from
        // an empty link state and signs in again.
        SwipeCardParams.getInstance().setDeviceToConnect("");
        SwipeCardParams.getInstance().isDeviceConnect = false;
        SwipeCardParams.getInstance().setSignForOneLogin(false);
    }
}
