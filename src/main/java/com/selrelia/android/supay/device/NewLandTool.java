/*
 * Holds a static NewLandTool slot, audio and Bluetooth helper references, and a public Context.
 */
package com.selrelia.android.supay.device;

import android.content.Context;

public class NewLandTool {
    private static NewLandTool newLandTool;
    private AudioImpl audioTools;
    private BluetoothImpl bluetoothTools;
    public Context mContext;
}
