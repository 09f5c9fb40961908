/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtypex.audioport;

import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;

public class AudioPortV100ConnParams implements DeviceConnParams {
    @Override
    public DeviceConnType getConnectType() {
        return DeviceConnType.AUDIOPORT_V100;
    }
}
