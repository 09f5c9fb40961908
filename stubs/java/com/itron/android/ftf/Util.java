/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.android.ftf;

public class Util {
    public static String BinToHex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) {
            sb.append(String.format("%02X", b[i] & 0xFF));
        }
        return sb.toString();
    }

    /** Odd length or a non-hex digit throws IllegalArgumentException. */
    public static byte[] HexToBin(String s) {
        if (s.length() % 2 != 0) {
            throw new IllegalArgumentException("odd hex length");
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /** Low byte as two hex digits. */
    public static String toHex(int i) {
        return String.format("%02X", i & 0xFF);
    }
}
