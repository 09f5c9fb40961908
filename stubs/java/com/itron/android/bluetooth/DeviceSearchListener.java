/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.android.bluetooth;

public interface DeviceSearchListener {
    void discoverOneDevice(DeviceInfo devInfo);

    void discoverComplete();

    void disConnected();
}
