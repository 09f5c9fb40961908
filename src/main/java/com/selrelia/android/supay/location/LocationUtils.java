package com.selrelia.android.supay.location;

import android.content.Context;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;

/**
 * 百度定位：单例，定位结果通过 LocListener 回调
 */
public class LocationUtils {

    private static LocationUtils instance;

    private LocationClient mLocationClient;

    private LocListener mListener;

    private LocationUtils(Context context) {
        mLocationClient = new LocationClient(context.getApplicationContext());
        mLocationClient.registerLocationListener(new BDLocationListener() {
            @Override
            public void onReceiveLocation(BDLocation location) {
                if (location != null && mListener != null) {
                    mListener.onLocation(location);
                }
            }
        });
    }

    public static LocationUtils getInstance(Context context) {
        if (instance == null) {
            instance = new LocationUtils(context);
        }
        return instance;
    }

    public void setListener(LocListener listener) {
        this.mListener = listener;
    }

    public void start() {
        if (!mLocationClient.isStarted()) {
            mLocationClient.start();
        }
    }

    public void stop() {
        if (mLocationClient.isStarted()) {
            mLocationClient.stop();
        }
    }
}
