/*
 * Turns loopj async HTTP string responses into Android Handler messages. Each request carries an
 * Integer tag holding a NetworkNumber value. onFailure sends a user-facing error text to
 * baseHandler. onSuccess parses the body with HttpHelper.jsonToMap and sends statistics through
 * sendPosBe. It then either reports a session or permission problem to baseHandler, or passes the
 * parsed map to HttpResponse.responseString for handler. setHandler swaps all three targets, so
 * one instance can be reused.
 */
package com.selrelia.android.supay.http;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.entity.PostbeEntity;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.loopj.android.http.TextHttpResponseHandler;

import java.util.HashMap;
import java.util.Locale;

import org.apache.http.Header;

/**
 *
 * @Description：请求成功返回的是String 类型
 *
 */
public class HttpResponseString extends TextHttpResponseHandler {

    /**
     * Receives normal results through HttpResponse.responseString, plus the empty message 111
     * after respCode 101 or 095.
     */
    private Handler handler;

    private final String ERRORDESCRIPTION_01 = "网络繁忙，请稍后再试";

    /**
     * Every error and session message is obtained from and sent to this handler, so it must be set
     * before any callback fires. msg.obj holds the text, arg1 the tag, and what is 0, 1 or 2.
     */
    private Handler baseHandler;

    /**
     * Only ever handed on to HttpResponse.responseString on the normal success path.
     */
    private HttpResponse.DataExchange exchange;

    private static String TAG = "HttpResponseString";

    public HttpResponseString(Handler baseHandler, Handler mhandler, HttpResponse.DataExchange exchange) {
        this.baseHandler = baseHandler;
        this.handler = mhandler;
        this.exchange = exchange;

    }

    /**
     * Replaces all three targets together, so later callbacks on a reused instance reach the new
     * handlers and exchange.
     */
    public void setHandler(Handler baseHandler, Handler mhandler, HttpResponse.DataExchange exchange) {
        this.handler = mhandler;
        this.baseHandler = baseHandler;
        this.exchange = exchange;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
        LogUtils.print(TAG + " onFailure>>>statusCode:", statusCode + "responseString:" + responseString + ";throwable:" + throwable);
        Message msg = baseHandler.obtainMessage();
        // arg1 carries the request tag so baseHandler can tell which call failed.
        msg.arg1 = getNetNumber();
        // The lower-cased text of throwable is checked for "timeout" first, so a text containing
        // both "timeout" and "error" gets the timeout message. what is 0 in every branch.
        if (throwable.toString().toLowerCase(Locale.getDefault()).contains("timeout")) {
            msg.what = 0;
            msg.obj = "连接超时,请稍候再试";
        } else if (throwable.toString().toLowerCase(Locale.getDefault()).contains("error")) {
            msg.what = 0;
            msg.obj = "网络或系统异常";
        } else {
            msg.what = 0;
            msg.obj = ERRORDESCRIPTION_01;
        }
        baseHandler.sendMessage(msg);
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        // Read once and reused, so every message from this response carries the same tag.
        int netNumber = getNetNumber();
        LogUtils.print( "onSuccess方法: netNumber"+netNumber,"  "+responseString);
        // Responses whose tag is not in isContainNetNumbers are dropped, with no message to either
        // handler.
        if (isContainNetNumbers(netNumber)) {
            // A non-200 status or a null body falls to the generic busy message with what 0.
            if (statusCode == 200 && responseString != null) {
                LogUtils.print(TAG + ".onSuccess statusCode=", statusCode + ";responseString=" + responseString+";netNumber="+getNetNumber());
                HashMap<String, String> jsonData = HttpHelper.jsonToMap(responseString);
                // Statistics go out before the respCode checks, so they are also sent for the
                // session and permission codes. sendPosBe ignores a null map.
                sendPosBe(netNumber, jsonData);
                if (jsonData != null) {
                    // 超时
                    if ("101".equals(jsonData.get("respCode"))) {
                        // For respCode 101, what 1 marks a session problem. After baseHandler gets
                        // the text, handler also gets empty message 111.
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "登录超时";
                        msg.arg1 = netNumber;
                        baseHandler.sendMessage(msg);
                        handler.sendEmptyMessage(111);
                    } else if ("095".equals(jsonData.get("respCode"))) {
                        // Code 095 takes the same path as 101 and differs only in the text.
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 1;
                        msg.obj = "异地登录";
                        msg.arg1 = netNumber;
                        baseHandler.sendMessage(msg);
                        handler.sendEmptyMessage(111);
                    } else if ("102".equals(jsonData.get("respCode"))) {
                        // Code 102 uses what 2 and, unlike 101 and 095, sends nothing to handler.
                        Message msg = baseHandler.obtainMessage();
                        msg.what = 2;
                        msg.obj = "权限不足";
                        msg.arg1 = netNumber;
                        baseHandler.sendMessage(msg);
                    } else {
                        // Any other respCode, including success, goes to
                        // HttpResponse.responseString with the headers, parsed map, handler, tag
                        // and exchange.
                        HttpResponse.responseString(headers, jsonData, handler, netNumber, exchange);
                    }
                } else {
                    // When jsonToMap returns null, the generic busy message is sent with what 0.
                    Message msg = baseHandler.obtainMessage();
                    msg.what = 0;
                    msg.obj = ERRORDESCRIPTION_01;
                    msg.arg1 = netNumber;
                    baseHandler.sendMessage(msg);
                }
            } else {
                Message msg = baseHandler.obtainMessage();
                msg.what = 0;
                msg.obj = ERRORDESCRIPTION_01;
                msg.arg1 = netNumber;
                baseHandler.sendMessage(msg);
            }
        }
    }

    /**
     * 按接口编号上报 postbe 统计数据
     *
     * @param jsonData 接口返回的数据
     */
    private void sendPosBe(int netNumber, HashMap<String, String> jsonData) {
        // Nothing is sent when the body did not parse to a map.
        if (jsonData == null) {
            return;
        }
        // A fresh map per call. Each tag branch fills it and sends it under that branch's event
        // code, and a tag with no branch sends nothing. failure_num copies respCode, which is null
        // when the key is absent.
        HashMap<String, String> map = new HashMap<String, String>();
        if (netNumber == NetworkNumber.LOGIN) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("os_version", "android" + String.valueOf(android.os.Build.VERSION.SDK_INT));
            map.put("network_type", UserInfo.getInstance().getNetworkType());
            map.put("screen_resolution", UserInfo.getInstance().getScreenResolution());
            map.put("densityDpi", UserInfo.getInstance().getDpi());
            // PostbeEntity.map is copied in last, so any same-named key there overwrites the
            // values put above.
            map.putAll(PostbeEntity.map);
            PostbeUtils.sendPostbe("9000002", map);
        } else if (netNumber == NetworkNumber.REGISTER) {
            map.put("failure_num", jsonData.get("respCode"));
            PostbeUtils.sendPostbe("9000005", map);
        } else if (netNumber == NetworkNumber.RESET_LPWD) {
            map.put("failure_num", jsonData.get("respCode"));
            // result is 1 only for respCode 000; any other code, or a missing one, gives 0.
            if ("000".equals(jsonData.get("respCode"))) {
                map.put("result", "1");
            } else {
                map.put("result", "0");
            }
            // The same map is sent under two event codes.
            PostbeUtils.sendPostbe("9000048", map);
            PostbeUtils.sendPostbe("9000043", map);
        } else if (netNumber == NetworkNumber.ADD_PAYCARD) {
            map.put("failure_num", jsonData.get("respCode"));
            PostbeUtils.sendPostbe("9000031", map);
        } else if (netNumber == NetworkNumber.USER_VERVIFI) {
            map.put("failure_num", jsonData.get("respCode"));
            PostbeUtils.sendPostbe("9100003", map);
        } else if (netNumber == NetworkNumber.SAVEUSER_CHECKEDINFO) {
            map.put("failure_num", jsonData.get("respCode"));
            map.putAll(PostbeEntity.map);
            PostbeUtils.sendPostbe("9000017", map);
        } else if (netNumber == NetworkNumber.BALANCE_ENQUIRE) {
            map.put("failure_num", jsonData.get("respCode"));
            // getWebApiVersionCode is given the endpoint URL from NetworkManager, not the tag.
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.BALANCE_ENQUIRE));
            PostbeUtils.sendPostbe("3000005", map);
        } else if (netNumber == NetworkNumber.TEST_PAY) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.TEST_PAY));
            // TEST_PAY, DO_TRANSFER, PAY, SDM_SWIPE and CREDIT_REPAY all send under this same
            // event code, each with failure_num and api_version.
            PostbeUtils.sendPostbe("9000037", map);
        } else if (netNumber == NetworkNumber.DO_TRANSFER) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.DO_TRANSFER));
            PostbeUtils.sendPostbe("9000037", map);
        } else if (netNumber == NetworkNumber.PAY) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.PAY));
            PostbeUtils.sendPostbe("9000037", map);
        } else if (netNumber == NetworkNumber.SDM_SWIPE) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.SDM_SWIPE));
            PostbeUtils.sendPostbe("9000037", map);
        } else if (netNumber == NetworkNumber.CREDIT_REPAY) {
            map.put("failure_num", jsonData.get("respCode"));
            map.put("api_version", NetworkManager.getWebApiVersionCode(NetworkManager.CREDIT_REPAY));
            PostbeUtils.sendPostbe("9000037", map);
        } else if (netNumber == NetworkNumber.SET_PWD) {
            map.put("failure_num", jsonData.get("respCode"));
            PostbeUtils.sendPostbe("9000043", map);
        } else if (netNumber == NetworkNumber.RESETPAYPASS) {
            // Unlike the other branches, only result is sent here, with no failure_num.
            if ("000".equals(jsonData.get("respCode"))) {
                map.put("result", "1");
            } else {
                map.put("result", "0");
            }
            PostbeUtils.sendPostbe("9000052", map);
        } else if (netNumber == NetworkNumber.saveUserCheckedInfo) {
            // This branch tests tag 16, a different value from SAVEUSER_CHECKEDINFO (21), and
            // reports under its own event code.
            map.put("failure_num", jsonData.get("respCode"));
            PostbeUtils.sendPostbe("9000080", map);
        } else if (netNumber == NetworkNumber.REBIND_MACHINE) {
            map.put("failure_num", jsonData.get("respCode"));
            // success_flag follows the same rule as result: 1 only for respCode 000.
            if ("000".equals(jsonData.get("respCode"))) {
                map.put("success_flag", "1");
            } else {
                map.put("success_flag", "0");
            }
            PostbeUtils.sendPostbe("9000071", map);
        }
    }

    /**
     * The tag must be an Integer set on this handler before the request. A null tag throws
     * NullPointerException on unboxing, and any other type throws ClassCastException.
     */
    private int getNetNumber() {
        return (Integer) getTag();
    }

    /**
     * Whitelist of tags that onSuccess processes. POSTBE and COMMON_FLAG are not in it, so their
     * successful responses produce no message.
     */
    private boolean isContainNetNumbers(int netNumber) {
        return netNumber == NetworkNumber.LOGIN ||
                netNumber == NetworkNumber.REGISTER ||
                netNumber == NetworkNumber.CARD_PAY ||
                netNumber == NetworkNumber.MOBILE_VALID_NUM_L ||
                netNumber == NetworkNumber.MOBILE_VALID_NUM ||
                netNumber == NetworkNumber.NOTICE_INQUIRE ||
                netNumber == NetworkNumber.MyChannel ||
                netNumber == NetworkNumber.BIND_CARDLIST ||
                netNumber == NetworkNumber.NOTICE_DETAIL ||
                netNumber == NetworkNumber.USER_INFO ||
                netNumber == NetworkNumber.USER_INFO_2 ||
                netNumber == NetworkNumber.USER_INFO_3 ||
                netNumber == NetworkNumber.USER_VERVIFI ||
                netNumber == NetworkNumber.TRANC_TEST ||
                netNumber == NetworkNumber.VERSION_UPDATE ||
                netNumber == NetworkNumber.IS_SET_PWD ||
                netNumber == NetworkNumber.SET_PWD ||
                netNumber == NetworkNumber.SIGNIN ||
                netNumber == NetworkNumber.ADD_PAYCARD ||
                netNumber == NetworkNumber.BIND_MERCHANT ||
                netNumber == NetworkNumber.ADUIT_STATUS ||
                netNumber == NetworkNumber.BALANCE_ENQUIRE ||
                netNumber == NetworkNumber.DO_TRANSFER ||
                netNumber == NetworkNumber.CREDIT_REPAY ||
                netNumber == NetworkNumber.TEST_PAY ||
                netNumber == NetworkNumber.PAY ||
                netNumber == NetworkNumber.DELETE_BIND ||
                netNumber == NetworkNumber.SAVEUSER_CHECKEDINFO ||
                netNumber == NetworkNumber.SDM_SWIPE ||
                netNumber == NetworkNumber.AUTHENTICATION ||
                netNumber == NetworkNumber.RESETPAYPASS ||
                netNumber == NetworkNumber.ALTERLOGINPASS ||
                netNumber == NetworkNumber.REBIND_MACHINE ||
                netNumber == NetworkNumber.YUNCAIFU_REGISTER ||
                netNumber == NetworkNumber.ALTERPAYPASS ||
                netNumber == NetworkNumber.TANCTYPE_LIST ||
                netNumber == NetworkNumber.FACTO ||
                netNumber == NetworkNumber.RESET_LPWD_CHECK ||
                netNumber == NetworkNumber.RESET_LPWD;
    }
}
