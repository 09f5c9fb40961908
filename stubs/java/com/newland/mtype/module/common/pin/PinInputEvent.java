/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.pin;

/** PIN typed on the reader's keypad. */
public class PinInputEvent {
    private byte[] encrypPin;

    public PinInputEvent(byte[] encrypPin) {
        this.encrypPin = encrypPin;
    }

    public byte[] getEncrypPin() {
        return encrypPin;
    }
}
