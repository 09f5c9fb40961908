/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.emv;

/** The chip transaction a read left waiting for the issuer's answer; supay reads no result of it. */
public class EmvTransController {

    public void cancelEmv() {
    }

    /** Gives the issuer's answer to the chip. */
    public void secondIssuance(SecondIssuanceRequest request) {
    }
}
