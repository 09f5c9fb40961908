/*
 * Opens either the order list or the cash page in a WebView, chosen by the "flag" string extra.
 * The session and user details travel as a jsonStr query built by getHttpString. onCreate wires
 * the views, builds the URL for "bills" or "encash", and passes it to webSetting. webSetting turns
 * JavaScript on, attaches the jsInjectedObj bridge, and installs clients that record load failures
 * in ifError and switch the progress bar, offline panel and WebView. Back navigation reads ifError
 * to reload a failed page rather than leave it. A password returned from a child activity is
 * escaped and pushed into the page through its setPassword script function.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.SHA256;

/**
 * 功能：订单 和 现金管理
 */

public class HomeCommonWebActivity extends BaseActivity {
    /**
     * Assigned in onCreate to the most recently created instance; nothing in this class clears it.
     */
    public static HomeCommonWebActivity instance;

    private TextView tvTitle, tvClose;
    private WebView webview;
    private ProgressBar pbBar;
    private View vNoConnect;

    private String flagStr;//页面标记
    /**
     * True from onReceivedError until the next onPageStarted. While true, onPageFinished keeps a
     * failed page hidden, and back reloads instead of navigating.
     */
    private boolean ifError;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
        setContentView(R.layout.activity_home_common_web);
        webview = findViewById(R.id.wv_h_common_web);
        tvTitle = findViewById(R.id.tv_h_common_title);
        tvClose = findViewById(R.id.tv_h_common_close);
        pbBar = findViewById(R.id.pb_h_common_bar);

        vNoConnect = findViewById(R.id.v_h_common_noweb);
        Button refreshBtn = vNoConnect.findViewById(R.id.btn_web_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This retry has no connectivity check. If the device is still offline,
                // onPageStarted shows the panel again and keeps the WebView hidden.
                vNoConnect.setVisibility(View.INVISIBLE);
                webview.setVisibility(View.INVISIBLE);
                webview.reload();
                tvClose.setVisibility(View.VISIBLE);
            }
        });

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing flag, or any value other than "bills" or "encash", leaves the WebView with
        // nothing loaded.
        flagStr = getIntent().getStringExtra("flag");
        if (!TextUtils.isEmpty(flagStr)) {
            if ("bills".equals(flagStr)) {//订单
                webSetting(getBillsUrl());
                tvClose.setVisibility(View.VISIBLE);
            } else if ("encash".equals(flagStr)) {//现金
                webSetting(getEncashUrl());
                tvClose.setVisibility(View.VISIBLE);
            }
        }

    }


    /**
     * 订单跳转对应的url
     */
    private String getBillsUrl() {

        MD5Hash md5 = new MD5Hash();

        // Each row is a key and value pair, and all rows go to getHttpString. The array length
        // must therefore equal the number of rows filled below, 13 here.
        String str[][] = new String[13][2];
        str[0][0] = "memberId";
        str[0][1] = UserInfo.getInstance().getMemberId();
        str[1][0] = "shareSessionId";
        str[1][1] = HttpHelper.getInstance().getSession();
        str[2][0] = "tokenId";
        str[2][1] = HttpHelper.getInstance().getTokenId();
        str[3][0] = "checkValue";
        // The check value depends only on the member id plus a fixed suffix.
        str[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "SELRELIA");
        str[4][0] = "version";
        str[4][1] = "1.2.3";//固定写死 查看订单接口使用
        str[5][0] = "appClient";
        str[5][1] = getString(R.string.app_client);
        str[6][0] = "appPlatform";
        str[6][1] = "Android";
        str[7][0] = "appVersion";
        str[7][1] = "1.2.3";
        str[8][0] = "uid";
        str[8][1] = UserInfo.getInstance().getUid();
        str[9][0] = "model";
        str[9][1] = AppConstant.model;
        str[10][0] = "channel";
        // channel is an inherited field; it is not declared in this class.
        str[10][1] = channel;
        str[11][0] = "merId";
        str[11][1] = getString(R.string.org_id);
        str[12][0] = "userNo";
        str[12][1] = UserInfo.getInstance().getMobileNo();

        return NetworkManager.GET_ORDER + "/?jsonStr=" + getHttpString(str);

    }

    /**
     * 现金跳转对应的url
     */
    private String getEncashUrl() {

        HttpHelper.getInstance().getSession();
        HttpHelper.getInstance().getTokenId();


        // The first four rows must be filled before row 6, because the check value is computed
        // from them.
        String str[][] = new String[16][2];
        str[0][0] = "memberId";
        str[0][1] = UserInfo.getInstance().getMemberId();
        str[1][0] = "infVersion";
        // The interface version is looked up per endpoint, here for GET_CASH.
        str[1][1] = NetworkManager.getWebApiVersionCode(NetworkManager.GET_CASH);//根据接口获取版本号
        str[2][0] = "longitude";
        str[2][1] = UserInfo.getInstance().getLongitude();
        str[3][0] = "latitude";
        str[3][1] = UserInfo.getInstance().getLatitude();
        str[4][0] = "shareSessionId";
        str[4][1] = HttpHelper.getInstance().getSession();
        str[5][0] = "tokenId";
        str[5][1] = HttpHelper.getInstance().getTokenId();
        str[6][0] = "checkValue";
        // SHA-256 of memberId, infVersion, longitude and latitude joined in that order, followed
        // by the fixed suffix. For example, the values "A", "1", "2", "3" hash "A123" plus the
        // suffix. Changing or reordering any of those rows changes the check.
        str[6][1] = SHA256.SHA256Encrypt(str[0][1] + str[1][1] + str[2][1] + str[3][1] + "SELRELIA");
        str[7][0] = "version";
        str[7][1] = "1.2.3";//固定写死
        str[8][0] = "appClient";
        str[8][1] = getString(R.string.app_client);
        str[9][0] = "appPlatform";
        str[9][1] = "Android";
        str[10][0] = "appVersion";
        str[10][1] = "1.2.3";
        str[11][0] = "uid";
        str[11][1] = UserInfo.getInstance().getUid();
        str[12][0] = "model";
        str[12][1] = AppConstant.model;
        str[13][0] = "channel";
        str[13][1] = channel;
        str[14][0] = "merId";
        str[14][1] = getString(R.string.org_id);
        str[15][0] = "userNo";
        str[15][1] = UserInfo.getInstance().getMobileNo();

        return NetworkManager.GET_CASH + "/?jsonStr=" + getHttpString(str);
    }


    //加载URL
    @SuppressLint("SetJavaScriptEnabled")
    private void webSetting(String url) {
        WebSettings settings = webview.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.loadUrl(url);

        // Unlike the help screen, the bridge is attached without an address check.
        // shouldOverrideUrlLoading below limits which pages can load with it.
        webview.addJavascriptInterface(new JsInteraction(this), "jsInjectedObj");
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles longer than eight characters are cut to the first eight; null or shorter
                // titles show as is.
                if (title == null || title.length() < 9) {
                    tvTitle.setText(title);
                } else {
                    tvTitle.setText(title.substring(0, 8));
                }
            }


        });
        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //不用浏览器打开，别的网站也不在带Js接口的webview中打开
                return !NetworkManager.isOwnPage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Reset at every start, so a successful retry clears the earlier failure.
                ifError = false;
                if (NetworkHelper.isNetworkConnect(HomeCommonWebActivity.this)) {
                    pbBar.setVisibility(View.VISIBLE);
                } else {
                    // When a page starts while offline, the panel is shown and the WebView is
                    // hidden until a refresh.
                    vNoConnect.setVisibility(View.VISIBLE);
                    webview.setVisibility(View.INVISIBLE);
                }


            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                pbBar.setVisibility(View.INVISIBLE);
                // If this load failed, onReceivedError has already hidden the view, and it stays
                // hidden.
                if (!ifError) {
                    webview.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                view.setVisibility(View.INVISIBLE);
                ifError = true;
            }

        });

    }


    //修改支付密码   设置密码
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result that carries data is treated as a password result; requestCode and resultCode
        // are not checked.
        if (data != null) {
            String passWord = data.getStringExtra("password");
            if (!NetworkHelper.isNetworkConnect(this)) {
                showToast(this, "网络无法连接", 2000);
            } else {
                // 转义后再拼入脚本，避免密码中的引号破坏脚本
                String safePassWord = passWord == null ? null : passWord.replace("\\", "\\\\")
                        .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
                // The loaded page must define a setPassword function for this call to have any
                // effect.
                webview.loadUrl("javascript:setPassword ('" + safePassWord + "')");
            }
        }
    }

    @Override
    public void onBackPressed() {

        if (NetworkHelper.isNetworkConnect(this)) {

            webview.setVisibility(View.INVISIBLE);
            vNoConnect.setVisibility(View.INVISIBLE);
            // After a failed load, back reloads the page. Only a clean page lets back move through
            // history or close the activity.
            if (ifError) {
                webview.reload();
            } else {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
        } else {
            // When offline, the toast is followed by finish, so back still closes this screen.
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
            finish();
        }
    }

    @Override
    public void goBack(View v) {
        if (NetworkHelper.isNetworkConnect(this)) {

            webview.setVisibility(View.INVISIBLE);
            vNoConnect.setVisibility(View.INVISIBLE);
            if (ifError) {
                webview.reload();
            } else {
                if (webview.canGoBack()) {
                    webview.goBack();
                } else {
                    finish();
                }
            }
        } else {
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
            finish();
        }
    }


    /**
     * Takes a View so it can serve as a click handler; it closes the screen with no history check.
     */
    public void close(View v) {
        finish();
    }

}
