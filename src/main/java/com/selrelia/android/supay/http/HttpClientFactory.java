/*
 * Lazily created singleton that builds the response handler matching the request type set in
 * HttpHelper.httptag.
 */
package com.selrelia.android.supay.http;

import android.os.Handler;

import com.loopj.android.http.AsyncHttpResponseHandler;

public class HttpClientFactory {

	private HttpClientFactory(){};
	
	public static HttpClientFactory instance;
	
	public static HttpClientFactory getInstance(){
		if (instance == null) {
			instance = new HttpClientFactory();
		}
		return instance;
	}
	
	/**
	 * A tag of 0 gives a binary handler and 1 a string handler, and any other value returns null.
	 */
	public AsyncHttpResponseHandler creatResponseHandler(Handler base,Handler handler,HttpResponse.DataExchange exchange){
		if (HttpHelper.httptag == 0) {
			return new  HttpResponseBinary(base,handler, exchange);
		}else if (HttpHelper.httptag == 1) {
			return new HttpResponseString(base,handler, exchange);
		}
		return null;
	}
}
