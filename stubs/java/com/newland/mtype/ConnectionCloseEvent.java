/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype;

public class ConnectionCloseEvent {
    private boolean success;

    public ConnectionCloseEvent(boolean success) {
        this.success = success;
    }

    /** The link was closed on request. */
    public boolean isSuccess() {
        return success;
    }

    /** The link broke. */
    public boolean isFailed() {
        return !success;
    }
}
