/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.pin;

/** PIN handed to the reader by the phone. */
public class PinInputResult {
    private byte[] pinblock;

    public PinInputResult(byte[] pinblock) {
        this.pinblock = pinblock;
    }

    public byte[] getPinblock() {
        return pinblock;
    }
}
