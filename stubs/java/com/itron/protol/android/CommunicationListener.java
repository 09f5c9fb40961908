/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.protol.android;

/** Progress of a reader command. */
public interface CommunicationListener {
    void onTimeout();

    void onError(int code, String msg);

    void onWaitingcard();

    void onWaitingPin();

    void onWaitingOper();

    void onShowMessage(String msg);

    void onICWaitingOper();
}
