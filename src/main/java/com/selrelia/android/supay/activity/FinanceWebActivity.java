/*
 * Hosts a JavaScript-enabled WebView for finance pages whose URL comes from the url extra, and
 * shows each page's own title in the title bar. For type credit, the URL loads unchanged and the
 * close label is hidden. For any other type, the session and device string from h5PostbeStr is
 * appended, and type sdm also gets the gradient title background. The JavaScript bridge is added,
 * and in-WebView navigation is allowed, only for URLs that NetworkManager.isOwnPage accepts. A
 * password returned by a started activity is pushed into the page through a javascript: URL, and
 * the static ifRefresh flag lets other code force a reload on the next resume.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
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
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.LogUtils;

public class FinanceWebActivity extends BaseActivity{

    /**
     * Holds the most recently created instance, assigned in onCreate; this class never resets it.
     */
    public static FinanceWebActivity instance = null;
    private WebView webview;
    private ProgressBar pbBar;
    private View vNoConnect;
    private TextView tvTitle;
    /**
     * Public and static so any code can request a reload; onResume consumes the request.
     */
    public static boolean ifRefresh=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finance_web);
        instance = this;
        String url=getIntent().getStringExtra("url");
        webview = findViewById(R.id.wv_finance_web);
        pbBar = findViewById(R.id.pb_finance_bar);
        tvTitle= findViewById(R.id.tv_finance_title);
        vNoConnect=findViewById(R.id.v_finance_noweb);
        Button btnRefresh= vNoConnect.findViewById(R.id.btn_web_refresh);
        TextView tvClose = findViewById(R.id.tv_finance_close);

        tvClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NetworkHelper.isNetworkConnect(FinanceWebActivity.this)) {
                    // Refresh steps back one history entry instead of reloading the current one.
                    // It hides the WebView until onPageFinished shows it again.
                    webview.goBack();
                    vNoConnect.setVisibility(View.INVISIBLE);
                    webview.setVisibility(View.INVISIBLE);
                } else {
                    showToast(getString(R.string.err_unconnect));
                }
            }
        });
        if ("credit".equals(getIntent().getStringExtra("type"))) {
            FrameLayout fl = findViewById(R.id.fl_finance_title);
            tvClose.setVisibility(View.INVISIBLE);
            fl.setBackgroundResource(R.drawable.shape_bg_gradient);

            webSetting(url);
        } else {
            // The suffix is appended with no separator, and it begins with the bare session value,
            // so the url extra must already end where that value belongs.
            webSetting(url + h5PostbeStr());
            if ("sdm".equals(getIntent().getStringExtra("type"))) {
                FrameLayout fl = findViewById(R.id.fl_finance_title);
                fl.setBackgroundResource(R.drawable.shape_bg_gradient);
            }
        }
        LogUtils.print("FinanceWebActivity>>>", url);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(ifRefresh && webview!=null){
            webview.reload();
            // The flag is cleared only after a reload, so one request causes exactly one reload.
            ifRefresh=false;
        }
    }

    private String h5PostbeStr() {
        // The string starts with the session value without a key, followed by key=value pairs
        // joined by & for token, fixed version strings, client, platform, uid, device model,
        // channel, org id, mobile number, coordinates and agent.
        StringBuffer sb = new StringBuffer();
        sb.append(HttpHelper.getInstance().getSession())
                .append("&tokenId=").append(HttpHelper.getInstance().getTokenId())
                .append("&version=").append("1.2.3")
                .append("&app_version=").append("1.2.3")
                .append("&app_client=").append(app_client)
                .append("&app_platform=").append("android")
                .append("&uid=").append(UserInfo.getInstance().getUid())
                .append("&model=").append(AppConstant.model)
                .append("&channel=").append(channel)
                .append("&mer_id=").append(getString(R.string.org_id))
                .append("&user_no=").append(UserInfo.getInstance().getMobileNo())
                .append("&longitude=").append(UserInfo.getInstance().getLongitude())
                .append("&latitude=").append(UserInfo.getInstance().getLatitude())
                .append("&agent_id=").append(agent_id);
        return sb.toString();
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void webSetting(String url) {
        WebSettings webSettings = webview.getSettings();
        // JavaScript is required both by the injected bridge and by the setPassword call in
        // onActivityResult.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.loadUrl(url);
        // Whether the bridge is attached is decided from the first URL only; later pages are
        // limited by shouldOverrideUrlLoading instead.
        if (NetworkManager.isOwnPage(url)) {
            webview.addJavascriptInterface(new JsInteraction(this),"jsInjectedObj");       //Js接口，只给本应用自己的页面
        }
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                tvTitle.setText(title);
            }
        });
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true for a URL that isOwnPage rejects stops this WebView from loading
                // it, and no code here opens it anywhere else.
                return !NetworkManager.isOwnPage(url); // 别的网站不在带Js接口的webview中打开
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                if (NetworkHelper.isNetworkConnect(FinanceWebActivity.this)) {
                    pbBar.setVisibility(View.VISIBLE);
                } else {
                    // Offline, the WebView is hidden and the no-connection panel with its refresh
                    // button is shown instead.
                    vNoConnect.setVisibility(View.VISIBLE);
                    webview.setVisibility(View.INVISIBLE);
                }
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                pbBar.setVisibility(View.INVISIBLE);
                webview.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the failed page with an empty HTML document, so the WebView's own error
                // page is not displayed.
                view.loadData("<html></html>", "text/html",  null);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any non-null result Intent is handled, whatever the request or result code; the password
        // extra inside it may still be null.
        if (data != null) {
            String passWord = data.getStringExtra("password");
            if (!NetworkHelper.isNetworkConnect(this)) {
                showToast(this, "网络无法连接", 2000);
            } else {
                // escape so the value stays inside the JS string literal
                String safePassWord = passWord == null ? null : passWord.replace("\\", "\\\\").replace("'", "\\'");
                // For example, the value a'b becomes setPassword('a\'b'), and a null password
                // arrives in the page as the text null, as in setPassword('null').
                webview.loadUrl("javascript:setPassword('" + safePassWord + "')");
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Online, both views are hidden before stepping back, and onPageFinished reveals the
        // WebView again. Offline, back only shows a toast even when there is no history, so the
        // screen cannot be left this way while offline.
        if (NetworkHelper.isNetworkConnect(this)) {
            webview.setVisibility(View.INVISIBLE);
            vNoConnect.setVisibility(View.INVISIBLE);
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
    public void goBack(View view) {
        if (NetworkHelper.isNetworkConnect(this)) {
            webview.setVisibility(View.INVISIBLE);
            vNoConnect.setVisibility(View.INVISIBLE);
            if (webview.canGoBack()) {
                webview.goBack();
            } else {
                finish();
            }
        } else {
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
        }
    }

}
