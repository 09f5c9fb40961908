/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.event;

import android.os.Handler;

public interface DeviceEventListener<T> {
    Handler getUIHandler();

    void onEvent(T event, Handler handler);
}
