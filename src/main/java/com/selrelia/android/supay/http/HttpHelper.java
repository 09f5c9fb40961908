/*
 * Holds process-wide HTTP state in a lazily created singleton: the session id, the token id and
 * the login flag. Static members hold one shared AsyncHttpClient and the httptag that
 * HttpClientFactory reads. Static helpers turn JSON text into maps and lists.
 */
package com.selrelia.android.supay.http;

import android.text.TextUtils;

import com.loopj.android.http.AsyncHttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * http帮助类
 */
public class HttpHelper {
	/**
	 * Static and global, so whichever caller sets it last before a handler is built decides the
	 * handler type.
	 */
	public static int httptag = 1; // 0为binary请求，1为String请求
	private static AsyncHttpClient asyncHttpClient = null;
	public static final String TTFKEY = "TTYFUND-SELRELIA";
	private static HttpHelper instance = null;
	private String shareSessionId; // Session\Token全局变量
	private String tokenId;
	private boolean loginState = false;

	public static HttpHelper getInstance() {
		if (instance == null) {
			instance = new HttpHelper();
		}
		return instance;
	}

	/**
	 * One client is created with fixNoHttpResponse off and ports 80 and 443, and then reused. Each
	 * call resets its timeout for every later request.
	 */
	public AsyncHttpClient getHttpClient(int timeOut) {
		if (asyncHttpClient == null) {
			asyncHttpClient = new AsyncHttpClient(false, 80, 443);
		}

		// Timeouts under 10 s are raised to 20 s, so 5000 becomes 20000 while 30000 stays 30000.
		if (timeOut < 10000) {
			asyncHttpClient.setTimeout(20000);
		} else {
			asyncHttpClient.setTimeout(timeOut);
		}
		return asyncHttpClient;
	}

	/**
	 * 得到SessionId
	 * 
	 * @return Session
	 */
	public String getSession() {
		return shareSessionId;
	}

	/**
	 * 刷新Session
	 * 
	 * @param session
	 */
	public void setSession(String session) {
		shareSessionId = session;
	}

	/**
	 * @return tokenId 得到TokenId
	 */
	public String getTokenId() {
		return tokenId;
	}

	/**
	 * 刷新TokenId
	 * 
	 * @param tokenId
	 */
	public void setTokenId(String tokenId) {
		this.tokenId = tokenId;
	}
	
	public boolean getLoginState(){
		return loginState;
	}
	
	public void setLoginState(boolean loginState){
		this.loginState = loginState;
	}

	// 将json数据转化为HashMap<String, String>类型
	public static HashMap<String, String> jsonToMap(String getJSONString) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject keyValuePair = new JSONObject(getJSONString);
			JSONArray keyList = keyValuePair.names();
			for (int i = 0; i < keyList.length(); i++) {
				// getString turns a JSON null into the text "null", so such values are stored as a
				// real null. Numbers come back as text, for example 12 becomes "12".
				if (keyValuePair.getString(keyList.getString(i)) != null
						&& !keyValuePair.getString(keyList.getString(i)).equals(
								"null")) {
					map.put(keyList.getString(i),
							keyValuePair.getString(keyList.getString(i)));
				} else {
					map.put(keyList.getString(i), null);
				}
			}

		} catch (Exception e) {
			// Any parse error yields null rather than a partly filled map. An empty object also
			// ends here, because names() returns null for it.
			map = null;
		}
		return map;
	}

	// json转换为List
	public static List<Map<String, String>> jsonToList(String data,
			String param1, String param2) {
		// Null or empty input returns null, not an empty list.
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// json转换成Map
			JSONArray jsonArr = new JSONArray(data);
			for (int i = 0; i < jsonArr.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject obj = jsonArr.optJSONObject(i);
				// optString stores "" for a missing key, so every map has both keys.
				map.put(param1, obj.optString(param1));
				map.put(param2, obj.optString(param2));
				// list添加对象
				list.add(map);
			}
		} catch (JSONException e) {
			return null;
		}
		return list;
	}

	// json转换为List 带3个参数
	public static List<Map<String, String>> jsonToList3Param(String data,
			String param1, String param2, String param3) {
		if (TextUtils.isEmpty(data)) {
			return null;
		}

		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		try {
			// json转换成Map
			JSONArray jsonArr = new JSONArray(data);
			for (int i = 0; i < jsonArr.length(); i++) {
				Map<String, String> map = new HashMap<String, String>();
				JSONObject obj = jsonArr.optJSONObject(i);
				map.put(param1, obj.optString(param1));
				map.put(param2, obj.optString(param2));
				// Same as jsonToList, but each element keeps three keys.
				map.put(param3, obj.optString(param3));
				// list添加对象
				list.add(map);
			}
		} catch (JSONException e) {
			return null;
		}
		return list;
	}
}
