/*
 * Builds one analytics request per call and sends it without waiting for the answer. sendPostbe
 * gathers fixed fields, the device and user values from UserInfo, and the channel and app version
 * when AppApplication exists. It then adds the caller's extra pairs, logs everything and issues an
 * asynchronous GET to NetworkManager.postbeUrl. One AsyncHttpClient is created on first use and
 * kept in a static field for all later calls. PostbeHandler only logs the outcome with the event
 * id, so callers never learn whether a request succeeded.
 */
package com.selrelia.android.supay.utils;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.network.NetworkManager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.TextHttpResponseHandler;

import org.apache.http.Header;

import java.util.HashMap;
import java.util.Map;

/**
 * postbe 统计埋点：以 GET 方式把事件号和附加字段发送到 NetworkManager.postbeUrl，结果只记日志
 */
public class PostbeUtils {

    /**
     * Created lazily on the first send and reused for every later request.
     */
    private static AsyncHttpClient client;

    public static void sendPostbe(String eventId, HashMap<String, String> extra) {
        UserInfo userInfo = UserInfo.getInstance();
        AppApplication app = AppApplication.getInstance();
        RequestParams params = new RequestParams();
        params.put("act", "postbe");
        params.put("key", "SUPAY");
        params.put("event", eventId);
        params.put("uid", userInfo.getUid());
        params.put("mac_id", userInfo.getMac());
        params.put("network_type", userInfo.getNetworkType());
        params.put("screen_resolution", userInfo.getScreenResolution());
        params.put("densityDpi", userInfo.getDpi());
        // Without an application instance, the channel and app_version fields are left out rather
        // than failing.
        if (app != null) {
            params.put("channel", app.getChannel());
            params.put("app_version", Utils.getAppInfo(app, 0));
        }
        // Extra pairs go in after the fixed fields; a null map adds nothing.
        if (extra != null) {
            for (Map.Entry<String, String> entry : extra.entrySet()) {
                params.put(entry.getKey(), entry.getValue());
            }
        }
        LogUtils.printPosbe("sendPostbe " + eventId, "" + params);
        if (client == null) {
            client = new AsyncHttpClient();
        }
        // Returns at once; the handler is called later with the response text.
        client.get(NetworkManager.postbeUrl, params, new PostbeHandler(eventId));
    }

    private static class PostbeHandler extends TextHttpResponseHandler {

        private String eventId;

        PostbeHandler(String eventId) {
            this.eventId = eventId;
        }

        @Override
        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
            LogUtils.printPosbe("postbe " + eventId + " fail", responseString);
        }

        @Override
        public void onSuccess(int statusCode, Header[] headers, String responseString) {
            LogUtils.printPosbe("postbe " + eventId + " success", responseString);
        }
    }
}
