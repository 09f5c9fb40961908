/*
 * Shows an account web page in a WebView and links it to native code. onCreate binds the views,
 * registers a broadcast receiver and then calls webSetting. webSetting builds a URL from the
 * current user's session data, loads it, and installs a JS bridge and the page clients. The
 * receiver calls webSetting again, which rebuilds the URL and reloads. Page callbacks switch
 * between a progress bar, the WebView and a no-connection overlay, and a password returned through
 * onActivityResult is pushed into the page's setPassword function.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;

public class AccountWebActivity extends BaseActivity {

    // 网络出错flag
    private boolean ifError = false;

    /**
     * Views are bound once in initView, and every later callback uses them.
     */
    private WebView webview;
    private TextView tvTitle;
    private TextView tvClose;
    private View vNoConnect;
    private ProgressBar proBar;

    /**
     * Kept so that onDestroy can unregister the same instance that setReceive registered.
     */
    private ReceiveBroadCast receiveBroadCast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_web);

        // Order matters: webSetting dereferences webview, tvTitle, proBar and vNoConnect, so
        // initView must run first.
        initView();
        setReceive();
        webSetting();


    }

    /**
     * 初始化控件
     */
    private void initView() {
        webview = findViewById(R.id.wv_h_common_web);
        tvTitle = findViewById(R.id.tv_title);
        tvClose = findViewById(R.id.tv_finance_close);
        vNoConnect = findViewById(R.id.v_h_common_noweb);
        proBar = findViewById(R.id.pb_h_common_bar);
        Button btnRefresh = vNoConnect.findViewById(R.id.btn_web_refresh);

        btnRefresh.setOnClickListener(this);
        tvClose.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both ids handled here get this listener in initView.
        switch (v.getId()) {
            case R.id.tv_finance_close:
                finish();
                break;

            case R.id.btn_web_refresh:
                // Refresh happens only when connected. The WebView is hidden until onPageFinished
                // shows it again, and the overlay is removed at once.
                if (NetworkHelper.isNetworkConnect(AccountWebActivity.this)){
                    webview.setVisibility(View.INVISIBLE);
                    webview.reload();
                    vNoConnect.setVisibility(View.INVISIBLE);
                } else {
                    // While offline the overlay stays visible and only a toast is shown.
                    showToast(getString(R.string.err_unconnect));
                }
                break;
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void webSetting() {

        // 主页面的活动地址
        String url = getUrl();

        //声明webSettings子类
        WebSettings webSettings = webview.getSettings();
        //如果访问的页面中有JS，需要设置webview有JS功能
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // LOAD_NO_CACHE makes every load go to the network, so a reload triggered by the broadcast
        // fetches fresh content.
        webSettings.setJavaScriptEnabled(true);

        webview.loadUrl(url);

        // 注入接口，用于 JS 访问该对象时调用
        webview.addJavascriptInterface(new JsInteraction(AccountWebActivity.this), "jsInjectedObj");

        /*设置setWebChromeClient对象    网页标题*/
        webview.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Titles of nine or more characters are cut to the first eight; a 12-character
                // title shows characters 0 to 7. Null is passed straight to setText.
                if (title == null || title.length() < 9)
                    tvTitle.setText(title);
                else
                    tvTitle.setText(title.substring(0, 8));
            }
        });
        //设置Web视图的客户端
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Any certificate error aborts the load, and the user gets no prompt.
                handler.cancel();
            }

            //当点击网页里面本应用自己页面的链接，还是在当前的webview中跳转，不会跳到浏览器那边；别的网站不打开
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading. Own pages return false and open
                // in place; every other URL returns true and opens nowhere, not even in a browser.
                return !NetworkManager.isOwnPage(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // When connected the progress bar appears. Offline, the no-connection overlay
                // appears and stays until a successful refresh hides it.
                if (NetworkHelper.isNetworkConnect(AccountWebActivity.this)) {
                    proBar.setVisibility(View.VISIBLE);
                } else {
                    vNoConnect.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Restores the WebView that the refresh button hid.
                webview.setVisibility(View.VISIBLE);
                proBar.setVisibility(View.INVISIBLE);
            }


            @Override
            public void onReceivedError(WebView view, int errorCode,
                                        String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                ifError = true;

                // The bar is set to GONE here but to INVISIBLE in onPageFinished. WebView
                // visibility is left to onPageFinished.
                proBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public void onBackPressed() {
        // While connected, back steps through the page history and closes the screen at the first
        // page. Offline it only shows a toast, so the screen cannot be left with back.
        if (NetworkHelper.isNetworkConnect(this))
            if (webview.canGoBack()) {
                //当webview不是处于第一页面时，返回上一个页面
                webview.goBack();
            } else {
                //当webview处于第一页面时,直接关闭当前页面
                finish();
            }
        else
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
    }

    /**
     * Applies the same rule as onBackPressed to the view-driven back action.
     */
    @Override
    public void goBack(View view) {
        if (NetworkHelper.isNetworkConnect(this))
            if (webview.canGoBack()) {
                //当webview不是处于第一页面时，返回上一个页面
                webview.goBack();
            } else {
                //当webview处于第一页面时,直接关闭当前页面
                finish();
            }
        else
            showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Any result that carries data is handled, whatever requestCode or resultCode it has.
        if (data != null) {
            String passWord = data.getStringExtra("password");
            if (!NetworkHelper.isNetworkConnect(AccountWebActivity.this)) {
                showToast(this, "网络无法连接", 2000);
            } else {
                // 转义后再拼入JS字符串
                String safePassWord = passWord == null ? null
                        : passWord.replace("\\", "\\\\").replace("'", "\\'");
                webview.loadUrl("javascript:setPassword('" + safePassWord + "')");
            }
        }
    }

    public void setReceive() {
        //注册广播  接收到广播后，设置webview
        receiveBroadCast = new ReceiveBroadCast();
        IntentFilter intentFilter = new IntentFilter();
        // The action string must match the one the sender broadcasts.
        intentFilter.addAction("com.selrelia.android.supay.activity.receive.AccountWebActivity");
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(receiveBroadCast, intentFilter);
    }

    /**
     * Fills a 16-row key/value array (indices 0 to 15), serialises it with getHttpString and
     * appends it after /?jsonStr= to GET_ACCOUNT.
     */
    private String getUrl() {
        MD5Hash md5 = new MD5Hash();
        String[][] param = new String[16][2];
        param[0][0] = "memberId";
        param[0][1] = UserInfo.getInstance().getMemberId();

        param[1][0] = "longitude";
        param[1][1] = UserInfo.getInstance().getLongitude();

        param[2][0] = "latitude";
        param[2][1] = UserInfo.getInstance().getLatitude();

        param[3][0] = "uid";
        param[3][1] = UserInfo.getInstance().getMac();

        param[4][0] = "shareSessionId";
        param[4][1] = HttpHelper.getInstance().getSession();

        param[5][0] = "tokenId";
        param[5][1] = HttpHelper.getInstance().getTokenId();

        param[6][0] = "checkValue";
        // MD5 of memberId, longitude, latitude and a fixed key string, joined with no separators,
        // so these three values are tied to that key.
        param[6][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + UserInfo.getInstance().getLongitude() + UserInfo.getInstance().getLatitude() + "YOUR_CHECK_KEY");
        param[7][0] = "version";
        param[7][1] = "1.2.3";

        param[8][0] = "appClient";
        param[8][1] = getString(R.string.app_client);

        param[9][0] = "appPlatform";
        param[9][1] = "Android";

        param[10][0] = "appVersion";
        param[10][1] = "1.2.3";

        param[11][0] = "uid";
        param[11][1] = UserInfo.getInstance().getUid();

        param[12][0] = "model";
        param[12][1] = AppConstant.model;

        param[13][0] = "channel";
        // channel is a field inherited from BaseActivity.
        param[13][1] = channel;

        param[14][0] = "merId";
        param[14][1] = getString(R.string.org_id);

        param[15][0] = "userNo";
        param[15][1] = UserInfo.getInstance().getMobileNo();

        return NetworkManager.GET_ACCOUNT + "/?jsonStr=" + getHttpString(param);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiveBroadCast);
    }

    /**
     * Each broadcast runs webSetting again: the URL is rebuilt with current session values and
     * reloaded, and the JS interface and clients are added again.
     */
    public class ReceiveBroadCast extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            LogUtils.print("rece", "接收到广播");

            webSetting();
        }
    }
}
