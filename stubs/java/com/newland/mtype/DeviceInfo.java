/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype;

public class DeviceInfo {
    private String ksn;
    private String csn;

    public DeviceInfo(String ksn, String csn) {
        this.ksn = ksn;
        this.csn = csn;
    }

    /** Hex of the serial number's ASCII bytes. */
    public String getKSN() {
        return ksn;
    }

    public String getCSN() {
        return csn;
    }
}
