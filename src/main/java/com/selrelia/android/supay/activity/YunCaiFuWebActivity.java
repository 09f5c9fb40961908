/*
 * Shows one web page in a WebView under a native title bar, with a progress bar and a
 * no-connection panel laid over it. onCreate binds the views through initView and then calls
 * webSetting. webSetting starts loading NetworkManager.yuncaifuUrl, exposes a JsInteraction to the
 * page's script and installs clients that update the title, the progress bar and the panels as the
 * page loads. The hardware back key and the title-bar back button follow the same rule: they step
 * back through web history only while the network is connected.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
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

public class YunCaiFuWebActivity extends BaseActivity {

	private WebView webview;
	private View vNoConnect;
	private ProgressBar proBar;
	private TextView tvTitle, tvClose;
	
	/**
	 * Shown from initView until the page reports its own title through onReceivedTitle.
	 */
	private String titleName = "外滩云财富";
	
	private boolean ifError = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_yuncaifu_web);
		
		initView();
		webSetting();
	}
	
	private void initView(){
		webview = findViewById(R.id.wv_h_common_web);
		tvTitle = findViewById(R.id.tv_title);
		tvTitle.setText(titleName);
		vNoConnect = findViewById(R.id.v_h_common_noweb);
		proBar = findViewById(R.id.pb_h_common_bar);
		
		Button btnRefresh = vNoConnect.findViewById(R.id.btn_web_refresh);
		// The refresh button sits inside the no-connection panel, and its clicks are handled in
		// onClick below.
		btnRefresh.setOnClickListener(this);
	}
	
	@SuppressLint("SetJavaScriptEnabled")
	public void webSetting() {
		WebSettings settings = webview.getSettings();
		// Every load is fetched from the network and never served from the WebView cache.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		//开启JavaScript
		settings.setJavaScriptEnabled(true);
		
		// 加载网页
		webview.loadUrl(NetworkManager.yuncaifuUrl);

		// Page script reaches the JsInteraction methods under the name jsInjectedObj, and those
		// methods run against this activity.
		webview.addJavascriptInterface(new JsInteraction(this), "jsInjectedObj");
		
		//设置显示网页的标题，过长时截取前8个字符
		webview.setWebChromeClient(new WebChromeClient() {
		     @Override
		     public void onReceivedTitle(WebView view, String title) {
		      super.onReceivedTitle(view, title);
		      // A title of up to 8 characters, or an empty one, is shown as it is; a 12-character
		      // title is cut to its first 8 characters.
		      if(TextUtils.isEmpty(title) || title.length() < 9){
		    	  tvTitle.setText(title);
		      }else{
		    	  tvTitle.setText(title.substring(0, 8));
		      }
		     }
		});
	     
		// 防止链接跳转调用系统浏览器
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				// Cancelling stops loading the page that has the certificate error, and the user
				// is given no option to continue.
				handler.cancel(); //证书错误时不继续加载
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//该方法在Build.VERSION_CODES.LOLLIPOP以前有效，从Build.VERSION_CODES.LOLLIPOP起，建议使用shouldOverrideUrlLoading(WebView, WebResourceRequest)
				return !NetworkManager.isOwnPage(url); // 别的网站不在带Js接口的webview中打开
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// Connectivity is checked at every page start, and the result decides whether the
				// progress bar or the no-connection panel is shown.
				if (NetworkHelper.isNetworkConnect(YunCaiFuWebActivity.this)) {
					proBar.setVisibility(View.VISIBLE);
				}else{
					vNoConnect.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				// This is where the WebView becomes visible again after the refresh button hides
				// it before a reload.
				webview.setVisibility(View.VISIBLE);
				proBar.setVisibility(View.INVISIBLE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				ifError = true;
				// Hides the progress bar so a failed load does not leave a spinner on screen.
				proBar.setVisibility(View.GONE);
			}
		});
	}
	
	@Override
    public void onBackPressed() {
		//将返回按钮当作返回上一个网页
		if (NetworkHelper.isNetworkConnect(this)) {
			if(webview.canGoBack()){
				webview.goBack();
			}else{
				finish();
			}
		}else{
			if (webview.canGoBack()) {
				showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
			}else{
				finish();
			}
		}
    }
	
	@Override
	public void goBack(View v){
		if (NetworkHelper.isNetworkConnect(this)) {
			if(webview.canGoBack()){
				webview.goBack();
			}else{
				finish();
			}
		}else{
			if (webview.canGoBack()) {
				showToast(this, getString(R.string.err_unconnect), Toast.LENGTH_SHORT);
			}else{
				finish();
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_web_refresh:
			if (NetworkHelper.isNetworkConnect(this)) {
				// The WebView stays hidden until onPageFinished, so the old content is not shown
				// while the reload runs.
				webview.setVisibility(View.INVISIBLE);
				webview.reload();
				vNoConnect.setVisibility(View.INVISIBLE);
			}else{
				showToast(getString(R.string.err_unconnect));
			}
			break;

		default:
			break;
		}
	}
	
	private String getUrl(){
		return "";
	}
}
