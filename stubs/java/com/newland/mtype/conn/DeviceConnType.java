/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.conn;

public enum DeviceConnType {
    IM81CONNECTOR_V100, AUDIOPORT_V100, BLUETOOTH_V100
}
