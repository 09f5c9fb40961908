/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the vendor code.
 * Holds one position fix: the getters the app reads, and a constructor for LocationUtils.
 */
package com.baidu.location;

public class BDLocation {

    private double latitude;
    private double longitude;

    public BDLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
