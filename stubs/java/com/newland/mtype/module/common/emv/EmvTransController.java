/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.emv;

/** The chip transaction a read left waiting for the issuer's answer. */
public class EmvTransController {
    private boolean cancelled;
    private boolean finished;

    public synchronized void cancelEmv() {
        cancelled = true;
    }

    /**
     * Gives the issuer's answer to the chip, which approves only on response code "00". Once per
     * transaction. Returns whether the chip approved.
     */
    public synchronized boolean secondIssuance(SecondIssuanceRequest request) {
        if (cancelled || finished) {
            throw new IllegalStateException("no chip transaction is waiting");
        }
        finished = true;
        return "00".equals(request.authorisationResponseCode);
    }
}
