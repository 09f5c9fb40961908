/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.util;

import com.newland.mtype.tlv.TLVPackage;

import standin.StandinCard;

public class ISOUtils {
    public static String hexString(byte[] b) {
        return StandinCard.hex(b);
    }

    /** Null stays null; odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] hex2byte(String s) {
        return s == null ? null : StandinCard.bin(s);
    }

    public static TLVPackage newTlvPackage() {
        return new TLVPackage();
    }
}
