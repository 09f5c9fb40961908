/*
 * Is the bridge object that page script calls. YunCaiFuWebActivity registers it under the name
 * jsInjectedObj. Each annotated method either starts another activity at once, or builds an
 * AlertDialog and hands it to show, which displays it on the UI thread. Every dialog is
 * non-cancelable, so only its buttons close it. Several buttons finish the host activity after
 * starting the next screen, so back does not return to the web page.
 */
package com.selrelia.android.supay.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.selrelia.android.supay.activity.FinanceWebActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.MyBankCardActivity;
import com.selrelia.android.supay.activity.NativePassInputActivity;
import com.selrelia.android.supay.activity.SetPayPassBeforeActivity;
import com.selrelia.android.supay.activity.TradeAmountInputActivity;
import com.selrelia.android.supay.activity.TradeSwipeCardActivity;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.Utils;

/**
 * 用于js交互JsInteraction
 *
 */
public class JsInteraction {
	/**
	 * The host activity that every dialog, intent and finish call in this class uses.
	 */
	public Activity mActivity;

	public JsInteraction(Activity activity){
		mActivity = activity;
	}

	/**
	 * 网页经JavaBridge线程调用接口，对话框到界面线程上创建显示
	 */
	private void show(final AlertDialog.Builder dialog) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				dialog.show();
			}
		});
	}

	/**
	 * 交易密码为空
	 */
	@JavascriptInterface
	public void setTradePwd(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("您没有设置交易密码，请先设置交易密码!");
		dialog.setTitle("提示");

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The host is closed here only when it was started with the extra "flag" set to
				// "encash". Otherwise cancelling just dismisses the dialog.
				if (mActivity != null) {
					String flag = mActivity.getIntent().getStringExtra("flag");
					if (!TextUtils.isEmpty(flag) && "encash".equals(flag)) {
						mActivity.finish();
					}
				}
			}
		});

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mActivity, SetPayPassBeforeActivity.class);
				mActivity.startActivity(intent);
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * session过期
	 */
	@JavascriptInterface
	public void sessionTimeOut(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("是否重新登录?");
		dialog.setTitle("登录超时");

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens login and then finishes the web host, so it is gone from the back stack.
				Intent intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * 异地登录
	 */
	@JavascriptInterface
	public void remoteLogin(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("是否重新登录?");
		dialog.setTitle("异地登录");

		dialog.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The "确定" text is attached to the negative button slot, but clicking it still
				// goes to login and finishes the host.
				Intent intent = new Intent(mActivity, LoginActivity.class);
				mActivity.startActivity(intent);
				if (mActivity != null) {
					mActivity.finish();
				}
			}
		});
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * 跳转至银行卡绑定页面
	 */
	@JavascriptInterface
	public void addBankCard(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("您没有绑定支付银行卡，是否去绑定支付银行卡？");
		dialog.setTitle("提示");

		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(mActivity, MyBankCardActivity.class);
				// The host is not finished, so the user returns to the web page after binding a
				// card.
				intent.putExtra("fromWeb", true);
				mActivity.startActivity(intent);
			}
		});
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * 水电煤交互
	 * */
	@JavascriptInterface
	public void payBySwipeCard(String json){
		LogUtils.print("水电煤交互>>>>>", json);
		Intent intent = new Intent(mActivity, TradeSwipeCardActivity.class);
		// REORDER_TO_FRONT brings an existing TradeSwipeCardActivity forward instead of creating a
		// second one. The page's JSON is passed through unparsed as "sdmJson".
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("sdmJson", json);
		mActivity.startActivity(intent);
	}

	/**
	 * 权限不足
	 */
	@JavascriptInterface
	public void hasAuth(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(mActivity);
		dialog.setMessage("您没有使用该功能的权限！");
		dialog.setTitle("提示");

		dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Sends an empty Intent through Utils.sendBroadCas with that action name. The host
				// itself is not finished.
				Utils.sendBroadCas(mActivity, new Intent(), "com.selrelia.android.supay.activity.receive.AccountWebActivity");
				dialog.dismiss();
			}
		});
		dialog.setCancelable(false);
		show(dialog);
	}

	/**
	 * 关闭当前webactivity,回到金额输入界面
	 */
	@JavascriptInterface
	public void closeNativeActivity(){
		Intent intent = new Intent(mActivity, TradeAmountInputActivity.class);
		// CLEAR_TOP finishes every activity above an existing TradeAmountInputActivity in the
		// task, which closes this web screen as well.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mActivity.startActivity(intent);
	}

	/**
	 * web页面输入密码时调用原生密码键盘
	 */
	@JavascriptInterface
	public void appInput(){
		Intent intent = new Intent(mActivity, NativePassInputActivity.class);
		// The result comes back to the host's onActivityResult with request code 0.
		mActivity.startActivityForResult(intent, 0);
	}

	/**
	 * 跳转到新的webActivity加载传入的url
	 * @param para 要加载的url
	 */
	@JavascriptInterface
	public void goToANewWebPage(String para){
		Intent intent = new Intent(mActivity, FinanceWebActivity.class);
		intent.putExtra("url", para);
		// The target page URL is passed as given, tagged with type "sdm".
		intent.putExtra("type", "sdm");
		mActivity.startActivity(intent);
	}

}
