/*
 * Extends the library's binary response handler and stores two Handlers and a DataExchange
 * callback, all given by HttpClientFactory when httptag is 0.
 */
package com.selrelia.android.supay.http;

import android.os.Handler;

import com.loopj.android.http.BinaryHttpResponseHandler;

import org.apache.http.Header;

/**
 * 请求的是二进制数据
 */
public class HttpResponseBinary extends BinaryHttpResponseHandler {
	
	private static String TAG = "HttpResponseBinary";
	private Handler handler;
	private Handler baseHandler;
	private HttpResponse.DataExchange exchange;

	public HttpResponseBinary(Handler base,Handler handler, HttpResponse.DataExchange exchange) {
		this.handler = handler;
		this.baseHandler = base;
		this.exchange = exchange;
	}
	
	/**
	 * Rebinds an existing instance, taking the base handler first, in the same order as the
	 * constructor.
	 */
	public void setHandler(Handler base,Handler handler, HttpResponse.DataExchange exchange){
		this.handler = handler;
		this.baseHandler = base;
		this.exchange = exchange;
	}

	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
	}

	@Override
	public void onFailure(int statusCode, Header[] headerse, byte[] binaryData,
			Throwable error) {
	}

}
