/*
 * Splash screen that stores device details in the UserInfo singleton, asks a remote service for a
 * uid, then opens MainActivity after a three-second delay and finishes. The MAC address is read
 * before the uid request because that request sends it. The uid request runs asynchronously and
 * separately from the timer, so MainActivity may start before a uid is stored.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Window;
import android.widget.LinearLayout;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LaunchActivity extends BaseActivity {
	private LinearLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView adds content, or the window
		// throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_launch);
		layout = findViewById(R.id.begin);
		initDate();
		// The delay is posted on this view, so the same view is used to remove it in onDestroy and
		// welcome.
		layout.postDelayed(myRunnable, 3000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removes the pending callback if the splash is destroyed before three seconds, so
		// MainActivity is not started from a finished activity.
		layout.removeCallbacks(myRunnable);
	}

	private void initDate() {
		// Must run before getNetUid, which reads the MAC it stores for the mac_id parameter.
		getMacAddress();
		getNetUid();
		setNetType(_activity);
		setScreenResolution();
	}

	/**
	 * The stored code is "1" for mobile, "2" for Wi-Fi, and "0" for any other type, no active
	 * network or any exception.
	 */
	private void setNetType(Context activity) {
		try {
			ConnectivityManager connectMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connectMgr.getActiveNetworkInfo();
			// 获取到手机当前的网络类型状况，如果是空的，手机就是没任何网络
			if (info != null) {
				switch (info.getType()) {
				case ConnectivityManager.TYPE_MOBILE: {
					// 移动网络
					UserInfo.getInstance().setNetworkType("1");
					break;
				}
				case ConnectivityManager.TYPE_WIFI: {
					// 无线网络
					UserInfo.getInstance().setNetworkType("2");
					break;
				}
				default:
					UserInfo.getInstance().setNetworkType("0");
					break;
				}
			} else {
				UserInfo.getInstance().setNetworkType("0");
			}

		} catch (Exception e) {
			UserInfo.getInstance().setNetworkType("0");
		}

	}

	private void setScreenResolution(){
		try{
			DisplayMetrics dm = getResources().getDisplayMetrics();
			UserInfo.getInstance().setScreenResolution(String.valueOf(dm.widthPixels) + "*" + String.valueOf(dm.heightPixels));
			UserInfo.getInstance().setDpi(String.valueOf(dm.densityDpi));
		}catch (Exception e){

			// On failure only the resolution gets the "0*0" placeholder; dpi is not set.
			UserInfo.getInstance().setScreenResolution("0*0");
		}
	}

	private void getNetUid() {
		HttpHelper.httptag = 1;
		// 创建网络请求实例
		AsyncHttpClient client = HttpHelper.getInstance().getHttpClient(0);
		RequestParams params = new RequestParams();
		params.put("act", "get_uid");
		params.put("key", "SUPAY");
		params.put("mac_id", UserInfo.getInstance().getMac());
		// 发送获取uid请求
		client.get(NetworkManager.postbeUrl, params, new PostbeHandler());
	}

	private void getMacAddress(){
		try{
			WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			UserInfo.getInstance().setMac(info.getMacAddress());
		}catch (Exception e){
			// Any failure stores an empty MAC, which getNetUid then sends as mac_id.
			UserInfo.getInstance().setMac("");
		}
	}

	private void welcome() {
		startActivity(new Intent(this, MainActivity.class));
		finish();
		layout.removeCallbacks(myRunnable);
	}

	Runnable myRunnable = new Runnable() {

		@Override
		public void run() {
			welcome();
		}
	};

	/**
	 * Static, so the in-flight request holds no reference to the activity and writes only to
	 * UserInfo.
	 */
	private static class PostbeHandler extends TextHttpResponseHandler {

		@Override
		public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				LogUtils.printPosbe("getUid fail", responseString);
		}

		@Override
		public void onSuccess(int statusCode, Header[] headers, String responseString) {
			LogUtils.printPosbe("getUid success", responseString);
			try {
				JSONObject jsonObj = new JSONObject(responseString);
				// optString does not throw when uid is absent; unparseable text is only printed
				// and leaves the stored uid unchanged.
				UserInfo.getInstance().setUid(jsonObj.optString("uid"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
