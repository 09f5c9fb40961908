/*
 * Wraps the platform LocationManager in a lazily created singleton. It forwards network-provider
 * fixes to one registered LocListener as BDLocation objects. Callers set a listener and call
 * start; stop unregisters. The singleton keeps only the LocationManager obtained through the
 * application context, not the context that was passed in.
 */
package com.selrelia.android.supay.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.baidu.location.BDLocation;
import com.selrelia.android.supay.utils.LogUtils;

/**
 * 定位：单例，网络定位结果通过 LocListener 回调
 */
public class LocationUtils implements LocationListener {

    private static LocationUtils instance;

    private LocationManager mLocationManager;

    private LocListener mListener;

    private LocationUtils(Context context) {
        mLocationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    public static LocationUtils getInstance(Context context) {
        // Not synchronized. The first caller's context builds the instance, and later contexts are
        // ignored.
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    public void setListener(LocListener listener) {
        this.mListener = listener;
    }

    public void start() {
        try {
            // A minimum time and distance of 0 ask for every update, and callbacks run on the main
            // looper. A failure here, such as a missing location permission, is only logged, so
            // the listener simply never fires.
            mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this, Looper.getMainLooper());
        } catch (Exception e) {
            LogUtils.print("LocationUtils", "无法定位：" + e.getMessage());
        }
    }

    public void stop() {
        mLocationManager.removeUpdates(this);
    }

    @Override
    public void onLocationChanged(Location location) {
        if (mListener != null) {
            // Only latitude and longitude are passed on, and a fix is dropped when no listener is
            // set.
            mListener.onLocation(new BDLocation(location.getLatitude(), location.getLongitude()));
        }
    }
}
