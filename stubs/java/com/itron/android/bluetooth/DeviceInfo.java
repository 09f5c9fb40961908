/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.android.bluetooth;

/** A reader found by a search. */
public class DeviceInfo {
    public String name;
    /** Bluetooth address */
    public String identifier;
}
