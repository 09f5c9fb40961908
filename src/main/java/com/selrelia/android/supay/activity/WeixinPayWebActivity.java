/*
 * Opens a WeChat payment page in a WebView after first fetching a one-time transaction factor from
 * the server. onResume asks for a factor when none is held and nothing has been loaded yet. A
 * reply with respCode "000" stores the factor in UserInfo, and webSetting then posts the order
 * parameters, including that factor, to the payment URL and clears it. A failed reply shows a
 * retry dialog, whose OK sends the request again and whose cancel closes the page. The factor
 * lives in the shared UserInfo singleton, so its resets in onCreate and after posting, together
 * with the loaded-URL check, decide whether onResume orders again.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.app.JsInteraction;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.SHA256;

import java.util.HashMap;

import org.apache.http.util.EncodingUtils;

/**
 * 微信刷卡——微信 <br>
 * 浏览器打开
 */
public class WeixinPayWebActivity extends BaseActivity{
	private WebView webview;
	private TextView tvTitle;
	private ProgressBar proBar;
	private ImageView ivback;
	private boolean ifError = false;
	/**
	 * dialogNums[0] is the index passed to the retry dialog, and 0 is the only index that dialogOK
	 * and dialogCancel act on.
	 */
	private int[] dialogNums = { 0 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_weixin_pay_web);
		webview = findViewById(R.id.wv_bills_web);
		// Page scripts can reach JsInteraction under the name jsInjectedObj, which is why
		// shouldOverrideUrlLoading keeps other sites out of this WebView.
		webview.addJavascriptInterface(new JsInteraction(this), "jsInjectedObj");
		tvTitle = findViewById(R.id.tv_title);
		proBar = findViewById(R.id.pb_bills_bar);
		tvTitle.setText("微信支付");
		ivback = findViewById(R.id.iv_back);
		ivback.setOnClickListener(this);
		// Clearing the factor here makes the first onResume fetch a fresh one.
		UserInfo.getInstance().setFatore("");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// webview.getUrl() stays null until postUrl has run, so returning to this page after the
		// payment page has loaded does not request a new factor.
		if (TextUtils.isEmpty(UserInfo.getInstance().getFatore()) && webview.getUrl() == null) // 支付页已提交过的不再下单
			reqGetFator(0);
	}

	/**
	 * Builds the form body as "jsonStr=" followed by the 19 name/value pairs encoded by
	 * getHttpString. It must run before webSetting clears the factor, because params[6] reads it.
	 */
	private String getUrlParams() {
		String params[][] = new String[19][2];
		params[0][0] = "memberId";
		params[0][1] = UserInfo.getInstance().getMemberId();
		params[1][0] = "businessType";
		params[1][1] = SwipeCardParams.getInstance().getBusinessType();
		params[2][0] = "ordAmt";
		params[2][1] = SwipeCardParams.getInstance().getTradeAmount();
		params[3][0] = "longitude";
		params[3][1] = UserInfo.getInstance().getLongitude();
		params[4][0] = "latitude";
		params[4][1] = UserInfo.getInstance().getLatitude();
		params[5][0] = "infVersion";
		params[5][1] = NetworkManager.getWebApiVersionCode(NetworkManager.DO_WEIXINDOPAY);
		params[6][0] = "factor";
		params[6][1] = UserInfo.getInstance().getFatore();
		// session、token
		params[7][0] = "shareSessionId";
		params[7][1] = HttpHelper.getInstance().getSession();
		params[8][0] = "tokenId";
		params[8][1] = HttpHelper.getInstance().getTokenId();
		params[9][0] = "checkValue";
		// The hash covers the member id, business type, amount, longitude, latitude and interface
		// version in that order, plus a fixed suffix. Factor, session and the remaining fields are
		// not part of it, and reordering or adding inputs changes the hash.
		params[9][1] = SHA256.SHA256Encrypt(UserInfo.getInstance().getMemberId()
				+ SwipeCardParams.getInstance().getBusinessType() + SwipeCardParams.getInstance().getTradeAmount()+
				UserInfo.getInstance().getLongitude()+UserInfo.getInstance().getLatitude()+
				params[5][1]
				+ "SELRELIA");
		params[10][0] = "version";
		params[10][1] = "1.2.3";
		params[11][0] = "appClient";
		params[11][1] = getString(R.string.app_client);
		params[12][0] = "appPlatform";
		params[12][1] = "android";
		params[13][0] = "appVersion";
		params[13][1] = "1.2.3";
		params[14][0] = "model";
		params[14][1] = AppConstant.model;
		params[15][0] = "channel";
		params[15][1] = channel;
		params[16][0] = "merId";
		params[16][1] = getString(R.string.org_id);
		params[17][0] = "uid";
		params[17][1] = UserInfo.getInstance().getUid();
		params[18][0] = "userNo";
		params[18][1] = UserInfo.getInstance().getMobileNo();
		
		return "jsonStr="+getHttpString(params);
	}

	/**
	 * 获取交易凭证
	 */
	private void reqGetFator(int hideD) {
		// 判断网络时候正常
		if (!NetworkHelper.isNetworkConnect(_activity)) {
			showToast(_activity, getString(R.string.err_unconnect),
					2000);
			return;
		} else {
			// hideD of 0 shows the waiting dialog, and every caller in this class passes 0.
			if (hideD == 0)
				dialogRemind("正在发送请求，请稍候", false);
			HttpHelper.httptag = 1;
			String[][] params = new String[4][2];
			params[0][0] = "memberId";
			params[0][1] = UserInfo.getInstance().getMemberId();
			// session、token
			params[1][0] = "shareSessionId";
			params[1][1] = HttpHelper.getInstance().getSession();
			params[2][0] = "tokenId";
			params[2][1] = HttpHelper.getInstance().getTokenId();
			params[3][0] = "checkValue";
			// Here checkValue is the SHA-256 of the member id plus a fixed suffix.
			params[3][1] = SHA256.SHA256Encrypt(params[0][1] + "SELRELIA");
			String jsonparam = this.getHttpString(params);
			// The FACTO mark routes the reply to onExchange, while errors arrive in mHandler as
			// COMMON_FLAG.
			sendAsyncHttpRequest(NetworkManager.FACTOR, jsonparam, "post",
					mHandler, NetworkNumber.FACTO, 20000);
		}
	}

	/**
	 * 网络请求失败处理
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetworkNumber.COMMON_FLAG:
				dialogDismiss();
				showToast(_activity, (String) msg.obj, 2000);
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onExchange(HashMap<String, String> obj, int netNumber) {
		super.onExchange(obj, netNumber);
		dialogDismiss();
		switch (netNumber) {

		case NetworkNumber.FACTO:

			// Only respCode "000" counts as success; any other code, including a missing one,
			// shows the retry dialog.
			String fresp = obj.get("respCode");
			if ("000".equals(fresp)) {
				UserInfo.getInstance().setFatore(obj.get("factor"));
				webSetting();

			} else {
				this.showDialogOKCancel(_activity,
						getString(R.string.factor_request_content),
						"提示", dialogNums[0],
						getString(R.string.factor_request_posbtn),
						getString(R.string.factor_request_navbtn), false);
			}
			break;

		default:
			break;
		}

	}

	@Override
	public void dialogOK(int dialogIndex) {
		super.dialogOK(dialogIndex);
		switch (dialogIndex) {
		case 0:
			reqGetFator(0);
			break;
		default:
			break;
		}
	}

	@Override
	public void dialogCancel(int dialogIndex) {

		switch (dialogIndex) {
		case 0:
			// Cancelling the retry closes the page, since without a factor no payment page is
			// loaded.
			this.finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void webSetting() {
		WebSettings wSet = webview.getSettings();
		wSet.setJavaScriptEnabled(true);
		wSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
		String urlParams = getUrlParams();
		// The factor is cleared once it has been copied into urlParams, so a later request cannot
		// reuse it.
		UserInfo.getInstance().setFatore("");
		// The body is sent as UTF-8 bytes in a POST to the payment URL.
		webview.postUrl(NetworkManager.DO_WEIXINDOPAY,
				EncodingUtils.getBytes(urlParams, "utf-8"));
		webview.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onReceivedTitle(WebView view, String title) {
				super.onReceivedTitle(view, title);
			}
		});

		// 设置WebViewClient
		webview.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true cancels the navigation, so only pages that
				// NetworkManager.isOwnPage accepts load in the WebView that carries the injected
				// interface.
				return !NetworkManager.isOwnPage(url); // 别的网站不在带Js接口的webview中打开
			}

			// 开始加载网页时要做的工作
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress bar shows from page start until onPageFinished or onReceivedError
				// hides it.
				proBar.setVisibility(View.VISIBLE);
			}

			// 加载完成后要做的工作
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				proBar.setVisibility(View.GONE);
			}

			// 访问网页出错时要做的工作
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				ifError = true;
				proBar.setVisibility(View.GONE);
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		default:
			break;
		}
	}

}
