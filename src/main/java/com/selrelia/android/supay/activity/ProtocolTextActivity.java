/*
 * Shows a web page titled from the "headTitle" extra, or "服务协议" when that extra is empty or
 * missing. The page loads with JavaScript enabled and a JsInteraction bound as "jsInjectedObj".
 */
package com.selrelia.android.supay.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.network.NetworkManager;

/**
 * Description：服务协议文本显示界面的Activity
 */
public class ProtocolTextActivity extends BaseActivity {

    String htmlName;
    private WebView wvCommonWeb;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_protocol_text);
        initView();
    }

    private void initView() {
        if (TextUtils.isEmpty(getIntent().getStringExtra("headTitle"))) {
            setupTopBaseView("服务协议", true);
        } else {
            setupTopBaseView(getIntent().getStringExtra("headTitle"), true);
        }
        wvCommonWeb = findViewById(R.id.wv_h_common_web);
        wvCommonWeb.getSettings().setJavaScriptEnabled(true);
        wvCommonWeb.addJavascriptInterface(new JsInteraction(ProtocolTextActivity.this), "jsInjectedObj");
        // The URL is built as PROTOCOL1 plus the "htmlName" extra plus "?org_id=" plus the org_id
        // string. For example, "a.html" yields PROTOCOL1 + "a.html?org_id=" followed by that id.
        htmlName = NetworkManager.PROTOCOL1 + getIntent().getStringExtra("htmlName") + "?org_id=" + getResources().getString(R.string.org_id);
        wvCommonWeb.getSettings().setDefaultTextEncodingName("utf-8");
        wvCommonWeb.loadUrl(htmlName);
    }

}
