/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.android.ftf;

import java.util.Arrays;

import standin.StandinCard;

public class Util {
    public static String BinToHex(byte[] b, int off, int len) {
        return StandinCard.hex(Arrays.copyOfRange(b, off, off + len));
    }

    /** Odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] HexToBin(String s) {
        return StandinCard.bin(s);
    }

    /** Low byte as two hex digits. */
    public static String toHex(int i) {
        return StandinCard.hex(new byte[] { (byte) i });
    }
}
