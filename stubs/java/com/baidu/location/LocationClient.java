/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the vendor code.
 * start() reports one fix, asynchronously on the main looper, to the registered listeners while the client is
 * started. The position comes from the system properties standin.lat / standin.lon (decimal degrees), with
 * defaults 31.2304 / 121.4737 when they are unset or not numbers.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {

    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean started;

    public LocationClient(Context context) {
    }

    public void registerLocationListener(BDLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = new BDLocation(property("standin.lat", 31.2304),
                        property("standin.lon", 121.4737));
                for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }

    public void stop() {
        started = false;
    }

    private static double property(String name, double def) {
        try {
            return Double.parseDouble(System.getProperty(name));
        } catch (Exception e) {
            return def;
        }
    }
}
