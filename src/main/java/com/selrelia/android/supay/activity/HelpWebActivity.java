/*
 * Shows a help page in a WebView, with a title bar, a progress bar and a no-connection panel that
 * has a refresh button. onCreate builds the views, then webSetting loads a fixed address with
 * JavaScript on and caching off. It also installs clients that switch the progress bar, the
 * offline panel and the title as each page loads. The back key and the goBack handler both step
 * back through web history first and close the activity only when no history is left. While
 * offline, they only show a toast. A tracking event is sent every time the screen resumes.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.PostbeUtils;

/**
 * 帮助页面
 */
public class HelpWebActivity extends BaseActivity {
    private WebView webview;
    private View vNoConnect;
    private ProgressBar proBar;
    private boolean ifError = false;
    private TextView tvTitle;
    private TextView tvClose;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_web);
        initView();
        webSetting();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, not only after creation, so returning to the screen from
        // another one counts again.
        PostbeUtils.sendPostbe("9000076", null);
    }

    private void initView() {
        webview = findViewById(R.id.wv_h_common_web);
        tvTitle = findViewById(R.id.tv_title);
        tvClose = findViewById(R.id.tv_finance_close);
        // Clicks on the close text go to this activity's onClick below, which finishes it.
        tvClose.setOnClickListener(this);
        vNoConnect = findViewById(R.id.v_h_common_noweb);
        proBar = findViewById(R.id.pb_h_common_bar);
        Button btnRefresh = vNoConnect.findViewById(R.id.btn_web_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A retry happens only when a connection exists. The WebView stays hidden until
                // onPageFinished shows it again, so the old page is not visible while the reload
                // runs.
                if (NetworkHelper.isNetworkConnect(HelpWebActivity.this)) {
                    webview.setVisibility(View.INVISIBLE);
                    webview.reload();
                    vNoConnect.setVisibility(View.INVISIBLE);
                } else {
                    showToast(getString(R.string.err_unconnect));
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_finance_close:

                finish();
                break;
        }
    }

    //加载URL
    @SuppressLint("SetJavaScriptEnabled")
    public void webSetting() {
        String url = getUrl();
        WebSettings settings = webview.getSettings();
        // LOAD_NO_CACHE sends every load to the network, including reloads started by the refresh
        // button.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setJavaScriptEnabled(true);
        webview.loadUrl(url);

        // The check runs once, against the starting address only, and decides whether the page
        // gets the jsInjectedObj bridge.
        if (NetworkManager.isOwnPage(url)) { // Js接口只给本应用自己的页面
            webview.addJavascriptInterface(new JsInteraction(this), "jsInjectedObj");
        }
        webview.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles of eight characters or fewer are shown whole, and longer ones are cut to
                // eight. For example, a 12-character title shows characters 0 to 7. A null title
                // goes to setText unchanged.
                if (title == null || title.length() < 9) {
                    tvTitle.setText(title);
                } else {
                    tvTitle.setText(title.substring(0, 8));
                }
            }


        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view,
                                           SslErrorHandler handler, SslError error) {

                // Cancelling on every certificate error stops the load, so the page fails instead
                // of continuing.
                handler.cancel();// 证书校验失败时不继续加载
            }

            // Returning false keeps every link inside this WebView instead of handing it to
            // another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //不用浏览器打开
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The connection is checked each time a page starts. Online shows the progress
                // bar, and offline shows the refresh panel instead.
                if (NetworkHelper.isNetworkConnect(HelpWebActivity.this)) {
                    proBar.setVisibility(View.VISIBLE);
                } else {
                    vNoConnect.setVisibility(View.VISIBLE);
                }

            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // This restores the visibility that the refresh button cleared before reloading.
                webview.setVisibility(View.VISIBLE);
                proBar.setVisibility(View.INVISIBLE);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ifError = true;
                proBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // When offline, back only shows a toast and the activity stays open.
        if (NetworkHelper.isNetworkConnect(this)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        } else {
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
        }
    }


    @Override
    public void goBack(View v) {
        if (NetworkHelper.isNetworkConnect(this)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        } else {
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
        }
    }


    /**
     * The host of this fixed address decides, through isOwnPage, whether the JavaScript bridge
     * gets attached.
     */
    private String getUrl() {
        return "http://www.support.example/?cat=6";
    }

}
