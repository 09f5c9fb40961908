package com.selrelia.android.supay.location;

import com.baidu.location.BDLocation;

/**
 * Callback that receives a Baidu location result as a BDLocation.
 */
public interface LocListener {
	
	void onLocation(BDLocation location);
}
