/*
 * Decides where a parsed string response goes. A version-update reply is passed on only when
 * return_code is "1". For any other request, the response code is first turned into a message
 * text. A success code, a listed request/code pair or a transaction request is then handed to the
 * DataExchange callback. Anything else is posted to the handler as a COMMON_FLAG message.
 */
package com.selrelia.android.supay.http;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.network.NetworkNumber;

import java.util.HashMap;

import org.apache.http.Header;

public class HttpResponse {
	
	/**
	 * Since && binds tighter than ||, each line is one request/code pair, but FACTO and SIGNIN
	 * match whatever code comes back.
	 */
	private static boolean sendOtherStatusToActivity(int netNumber,String respCode) { 
 		if (netNumber == NetworkNumber.LOGIN  && "00136".equals(respCode) ||  // 有不满足的情况跳转
 				netNumber == NetworkNumber.IS_SET_PWD && "00142".equals(respCode) || 
 				netNumber == NetworkNumber.REBIND_MACHINE && "00118".equals(respCode) ||
 				netNumber == NetworkNumber.REBIND_MACHINE && "00146".equals(respCode) ||
 				netNumber == NetworkNumber.REBIND_MACHINE && "00147".equals(respCode) ||
 				netNumber == NetworkNumber.YUNCAIFU_REGISTER && "00163".equals(respCode) ||
 				netNumber == NetworkNumber.YUNCAIFU_REGISTER && "00164".equals(respCode) ||
 				netNumber == NetworkNumber.FACTO || // 布局信息获取
 				netNumber == NetworkNumber.SIGNIN ){   // 退出登陆
 			return true;
 		}
 		return false;
 	}
 	
 	public static void responseBinary(Header[] headers,byte[] binaryData,Handler handler, int netNumber,DataExchange exchange){
 		
 	}
 	
 	/**
 	 * 处理请求失败的返回
 	 * 
 	 * @param headers
 	 * @param responseString
 	 */
 	public static void responseFailure(Header[] headers,String responseString,Handler handler, int netNumber){
		
	}
	
	public static void responseString(Header[] headers,HashMap<String, String> jsonData, Handler handler, int netNumber, DataExchange exchange){
		Message msg = handler.obtainMessage();
		msg.what = NetworkNumber.COMMON_FLAG;
		String respCode = jsonData.get("respCode");
		if (netNumber == NetworkNumber.VERSION_UPDATE) { // 接收推送通知(绑定)
			if ("1".equals(jsonData.get("return_code"))) {
				exchange.onExchange(jsonData, netNumber);
			}
		} else {			
			// The text is looked up before the success check, so it is computed even for code
			// "000".
			msg.obj = UserInfo.getInstance().getRespCodeMap().get(respCode);			
			if (TextUtils.isEmpty((String)msg.obj)) {
				// A code missing from the map, say "999", gives a generic error text that includes
				// "999".
				msg.obj = "系统出错(" + respCode +")";
			}else if (!TextUtils.isEmpty(respCode) && ("00121".equals(respCode))) {
				String str = jsonData.get("respDesc");
				// Keeps respDesc from index 17 up to but not including its last character, then
				// adds the currency unit.
				msg.obj = msg.obj + str.substring(17, str.length()-1)+"元";
			}
			
			 // 返回值为000的情况
			 if ("000".equals(respCode)) { 
				 exchange.onExchange(jsonData, netNumber);
				 return;
			 }	
			 
			 // 返回值为其他的情况
			 if (sendOtherStatusToActivity(netNumber,respCode)) {
				exchange.onExchange(jsonData, netNumber);
				return;
			 }
			 
			 // 返回错误跳转
			 if ( netNumber == NetworkNumber.BALANCE_ENQUIRE || netNumber == NetworkNumber.CREDIT_REPAY || netNumber == NetworkNumber.TEST_PAY|| netNumber == NetworkNumber.DO_TRANSFER) {
				 // These requests receive the error text under "desc" through the callback instead
				 // of a toast.
				 jsonData.put("desc", "" + msg.obj);
				 exchange.onExchange(jsonData, netNumber);
				 return;
			 }	
		}
		// On the non-version path msg.obj is never null, because of the fallback text. So only the
		// version-update path sends no message.
		if (msg.obj != null) {
			handler.sendMessage(msg);
		}
	}


	public interface DataExchange {
		// String
		public void onExchange(HashMap<String, String> jsonData);

		// String 带网络编号
		public void onExchange(HashMap<String, String> jsonData, int netNumber);

		// Binary
		public void onExchange(byte[] bData);
	}
}
