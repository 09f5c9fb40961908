/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.util;

import standin.StandinCard;

public class Dump {
    /** Hex pairs separated by spaces, e.g. "0A 1B". */
    public static String getHexDump(byte[] b) {
        return StandinCard.hex(b, " ");
    }
}
