/*
 * Creates a DeviceController for a driver class and connection parameters, and notes whether the
 * link is audio or Bluetooth. It then registers a listener that turns connection-close events into
 * DeviceStateChanged callbacks. The listener reads the deviceType and controller fields when an
 * event arrives, not when it is registered. So a later call to initMe3xDeviceController changes
 * what earlier listeners see.
 */
package com.selrelia.android.supay.device;

import android.app.Activity;
import android.os.Handler;

import com.selrelia.android.supay.utils.LogUtils;
import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtypex.audioport.AudioPortV100ConnParams;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

public class Me3xDeviceDriver {

    private DeviceController controller;
    private Activity mainActivity;
    private DeviceStateChanged deviceStateChanged;

    /**
     * Only initMe3xDeviceController sets this value, and it is never reset. Parameters of any
     * other type leave the previous value, or 0 on the first call.
     */
    public int deviceType = 0;// 0，未定标识，10 headset,11,blue

    public Me3xDeviceDriver(Activity mainActivity, DeviceStateChanged deviceStateChanged) {
        this.mainActivity = mainActivity;
        this.deviceStateChanged = deviceStateChanged;
    }

    /**
     * 初始化磁头驱动
     */
    public DeviceController initMe3xDeviceController(String driverclass,
                                                    DeviceConnParams connparam) {
        if (connparam instanceof AudioPortV100ConnParams) {
            deviceType = 10;
        } else if (connparam instanceof BlueToothV100ConnParams) {
            deviceType = 11;
        }
        //通过驱动类获取对应的DeviceController实例对象。
        controller = DeviceControllerImpl.getInstance(driverclass);
        //初始化DeviceController，注册设备事件监听。
        controller.init(mainActivity, driverclass, connparam,
                new DeviceEventListener<ConnectionCloseEvent>() {
                    @Override
                    public Handler getUIHandler() {
                        return null;
                    }

                    @Override
                    public void onEvent(ConnectionCloseEvent event, Handler handler) {
                        // Success and failure are checked separately rather than with else.
                        if (event.isSuccess()) {
                            // For example, with Bluetooth (11) and tag 18, the client-disconnect
                            // code is sent. An audio link (10) with the same tag only logs.
                            if (deviceType == 11) {
                                // 设备类型标识 11 或 18 时才通知主动断开
                                if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
                                        || SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
                                    deviceStateChanged
                                            .onDeviceStateChanged(DeviceStateChanged.DISCONNECTBYCLIENT);
                                }
                            }
                            // This is logged on every successful close, whether or not a callback
                            // was sent.
                            LogUtils.print("Me3xDeviceDriver", "设备被客户主动断开！"
                                    + controller.getCurrentDriverVersion());
                        }
                        if (event.isFailed()) {
                            // Unlike a client disconnect, an error close is reported for every
                            // device type.
                            deviceStateChanged
                                    .onDeviceStateChanged(DeviceStateChanged.DISCONNECTBYERROR);
                            LogUtils.print("Me3xDeviceDriver", "设备链接异常断开！"
                                    + controller.getCurrentDriverVersion());
                        }
                    }
                });
        LogUtils.print("Me3xDeviceDriver", "驱动版本号：" + controller.getCurrentDriverVersion());
        // This is the same instance now stored in the controller field.
        return controller;
    }

}
