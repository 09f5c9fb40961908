/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.conn;

public interface DeviceConnParams {
    DeviceConnType getConnectType();
}
