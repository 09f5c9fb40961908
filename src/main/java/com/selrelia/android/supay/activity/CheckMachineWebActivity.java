/*
 * Shows one web page, whose URL comes from the intent extra under the inherited STRING_PARAM key,
 * in a WebView under a fixed title, and sends a tracking event each time the screen resumes. The
 * WebViewClient drives what is visible. When a page starts, the progress bar shows if the device
 * is online, or the no-connection panel shows if it is offline. When a page finishes, the WebView
 * appears and the bar hides. The refresh button, the system back key and the title-bar back view
 * all check connectivity first, so offline they give a toast instead of a reload or a history
 * step.
 */
package com.selrelia.android.supay.activity;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.utils.PostbeUtils;

public class CheckMachineWebActivity extends BaseActivity {
    private TextView tvTitle, tvClose;
    private WebView webview;
    private ProgressBar proBar;
    private View vNoConnect;
    private boolean ifError=false;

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
        PostbeUtils.sendPostbe("9000072", null);
    }

    private void initView(){
        webview = findViewById(R.id.wv_h_common_web);
        tvTitle= findViewById(R.id.tv_title);
        tvTitle.setText("机型实图");
        tvClose= findViewById(R.id.tv_finance_close);
        // The close label stays in the layout but is hidden, so back navigation is the only way
        // out of this screen.
        tvClose.setVisibility(View.INVISIBLE);
        vNoConnect=findViewById(R.id.v_h_common_noweb);
        proBar= findViewById(R.id.pb_h_common_bar);
        Button btnRefresh= vNoConnect.findViewById(R.id.btn_web_refresh);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkHelper.isNetworkConnect(CheckMachineWebActivity.this)) {
                    // The WebView stays hidden during the reload and onPageFinished shows it
                    // again, so the old page is not seen in between.
                    webview.setVisibility(View.INVISIBLE);
                    webview.reload();
                    vNoConnect.setVisibility(View.INVISIBLE);
                } else {
                    showToast(getString(R.string.err_unconnect));
                }
            }
        });
    }

    public void webSetting(){
        getUrl();
        // LOAD_NO_CACHE makes every load and reload fetch from the network, which is what lets the
        // refresh button show current content.
        webview.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // The WebViewClient is attached only after this load has been requested, so every later
        // callback goes through the client below.
        webview.loadUrl(getIntent().getStringExtra(STRING_PARAM));
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling the handler stops loading any page whose certificate fails
                // validation.
                handler.cancel();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning false lets the WebView follow every link itself, so navigation stays
                // in this screen and builds the history that canGoBack checks.
                return false;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Connectivity is checked again at every page start, including pages reached by
                // links and by goBack.
                if (NetworkHelper.isNetworkConnect(CheckMachineWebActivity.this)) {
                    proBar.setVisibility(View.VISIBLE);
                } else {
                    vNoConnect.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                webview.setVisibility(View.VISIBLE);
                proBar.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                ifError=true;
                // GONE takes the bar out of the layout after an error, whereas onPageFinished only
                // makes it INVISIBLE.
                proBar.setVisibility(View.GONE);
            }
        });
    }


    @Override
    public void onBackPressed() {
        // Online, back steps through the WebView history and finishes only when there is none.
        // Offline with history, back only shows a toast, because a history step would need a load.
        // Offline with no history, back still finishes.
        if (NetworkHelper.isNetworkConnect(this)) {
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        } else {
            if (webview.canGoBack()) {
                showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
            } else {
                finish();
            }
        }
    }

    @Override
    public void goBack(View view) {
        if (NetworkHelper.isNetworkConnect(CheckMachineWebActivity.this)) {
            if(webview.canGoBack()){
                webview.goBack();
            }else{
                finish();
            }
        } else {
            if (webview.canGoBack()) {
                showToast(CheckMachineWebActivity.this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
            } else {
                finish();
            }
        }
    }

    private String getUrl(){
        return "";
    }
}
