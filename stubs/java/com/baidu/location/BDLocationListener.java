/*
 * Stand-in for the Baidu location SDK (com.baidu.location), not the vendor code.
 * Callback through which LocationClient delivers a fix.
 */
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
