package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.api.IDialogDelegate;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpClientFactory;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.http.HttpResponse;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;

/**
 * BaseActivity
 * 
 */
public class BaseActivity extends FragmentActivity implements IDialogDelegate,
		HttpResponse.DataExchange, View.OnClickListener {
	private AsyncHttpClient httpClient;
	private Toast mToast;

	protected String agent_id;
	/* 商户CHANNEL_ID */
	protected String channel;
	/* 机构号 */
	protected String org_id;
	/* 客户端类型 */
	protected String app_client;
	// 标题栏返回键的点击监听
	protected View.OnClickListener baseListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			backClick();
		}
	};

	private ProgressDialog mProgerssDialog;
	protected Activity _activity;
	IDialogDelegate mDialogDelegate;// 公用Dialoag
	protected final String STRING_PARAM = "string_param";

	private AsyncHttpResponseHandler responseHandler;
	// 接收http请求 成功并把请求参数转换成json格式之后的集合
	protected HashMap<String, String> _jsonData;

	@SuppressLint("HandlerLeak")
	protected Handler _handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			requestOtherResult(msg.arg1);
			dialogDismiss();
			switch (msg.what) {
			case 0:
				httpError(msg.arg1);
				if (msg.obj != null) {
					showToast(_activity, msg.obj.toString(), 3000);
				}
				break;
			case 1:
				if (msg.obj != null) {
					showDialogOK(_activity, "是否重新登录?",
							msg.obj.toString(),baseDialogNum[0],"确定");
				}
				break;
			case 2:
				AuthUtils.hasIdenverfi2(_activity);
				break;
			}
		}
	};

	void httpError(int arg1) {

	}

	void requestOtherResult(int arg1) {

	}

	protected void dialogRemind(String noticeString, boolean doSomthing) {
		// 清除之前的dialog
		dialogDismiss();
		if (mProgerssDialog == null)
			mProgerssDialog = new ProgressDialog(BaseActivity.this);
		mProgerssDialog.setCancelable(doSomthing);
		mProgerssDialog.setMessage(noticeString);
		// 给dialog赋一个模式
		mProgerssDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		mProgerssDialog.show();
	}

	protected void dialogDismiss() {
		if (mProgerssDialog != null)
			mProgerssDialog.dismiss();
	}

	AlertDialog mOkAndCancelDialog;

	/**
	 * 显示带确定和取消按钮的对话框，点击结果回调给mDialogDelegate
	 */
	public void showDialogOKCancel(Context context, String noticeText,
			String title, final int index, String posBt, String navBt, boolean cancelble) {
		if (mOkAndCancelDialog != null)
			if (mOkAndCancelDialog.isShowing())
				mOkAndCancelDialog.dismiss();
		mOkAndCancelDialog = new AlertDialog.Builder(context).setPositiveButton(posBt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDialogDelegate != null)
							mDialogDelegate.dialogOK(index);
						dialog.dismiss();
					}
				}).setNegativeButton(navBt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mDialogDelegate != null)
							mDialogDelegate.dialogCancel(index);
						dialog.dismiss();
					}
				}).setCancelable(cancelble)
				.setTitle(title).setMessage(noticeText).show();
	}

	protected final int[] baseDialogNum={111};
	
	AlertDialog mOkDialog;

	public void showDialogOK(Context context, String noticeText, String title,
			final int index, String posBt) {
		mOkDialog = new AlertDialog.Builder(context).setPositiveButton(posBt,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						mDialogDelegate.dialogOK(index);
						dialog.dismiss();
					}
				}).setCancelable(false).setTitle(title).setMessage(noticeText)
				.show();
	}

	@Override
	public void dialogOK(int dialogIndex) {
		switch (dialogIndex) {
		case 111:
			goIntent(LoginActivity.class);
			break;
		}
	}

	@Override
	public void dialogCancel(int dialogIndex) {
	}

	/**
	 * 显示toast
	 * 
	 * @param activity
	 *            Activity
	 * @param noticeText
	 * @param showtime
	 *            显示时长，大于2000时按长时(LENGTH_LONG)显示，否则按短时显示
	 * 
	 */
	public void showToast(Activity activity, String noticeText, int showtime) {

		if (activity == null || noticeText == null)
			return;
		if (showtime < 2000)
			showtime = 2000;
		int duration = showtime > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;
		if (activity != null && noticeText != null) {
			if (mToast == null){
				mToast = Toast.makeText(activity, noticeText, duration);
            }else {
            	mToast.setText(noticeText);
            	mToast.setDuration(duration);
            }
			mToast.show();
		}
	}
	
	protected void showToast(String noticeText){
		if (!TextUtils.isEmpty(noticeText)) {
			if (mToast == null){
				mToast = Toast.makeText(this, noticeText, 0);
            }else {
            	mToast.setText(noticeText);
            	mToast.setDuration(Toast.LENGTH_SHORT);
            }
			mToast.show();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mDialogDelegate = this;
		_activity = this;
		agent_id = getString(R.string.agent_id);
		channel = AppApplication.getInstance().getChannel();
		org_id = getString(R.string.org_id);
		app_client = getString(R.string.app_client);
		LogUtils.print("BaseActivity","agent_id:" + agent_id + "-channel:"
				+ channel + "-org_id:" + org_id + "-app_client:" + app_client);
	}

	protected void setupTopBaseView(String title,boolean isReturn) {
		findViewById(R.id.iv_back).setVisibility(View.VISIBLE);
		findViewById(R.id.iv_back).setOnClickListener(baseListener);
		((TextView) findViewById(R.id.tv_title)).setText(title);
		if (!isReturn) {
			findViewById(R.id.iv_back).setVisibility(View.INVISIBLE);
		} 
	}

	public void goBack(View view) {
		finish();
	}

	protected void backClick() {
		finish();
	}

	/**
	 * 发送HTTP请求
	 * 
	 * @param requestUrl
	 *            请求连接
	 * @param param
	 *            JsonStr格式数据串
	 * @param methodTag
	 *            POST/GET请求
	 * @param netNumber
	 *            异步线程标示号
	 */
	protected void sendAsyncHttpRequest(String requestUrl, String param,
			String methodTag, Handler handler, int netNumber, int timeOut) {
		// 打印参数和连接，方便测试
		httpClient = HttpHelper.getInstance().getHttpClient(timeOut);
		httpClient.addHeader("Accept", "application/json");
		RequestParams request = new RequestParams();
		request.put("jsonStr", param);
		LogUtils.print("sendReq>>>>>>netNumber=="+ netNumber, ""+request);
		responseHandler = HttpClientFactory.getInstance().creatResponseHandler(
				_handler, handler, this);
		responseHandler.setTag(netNumber);
		if (methodTag.equalsIgnoreCase("post")) {
			httpClient.post(_activity, requestUrl, request, responseHandler);
			LogUtils.print("post", "发送");
		} else if (methodTag.equalsIgnoreCase("get")) {
			httpClient.get(_activity, requestUrl, request, responseHandler);
		}
	}

	protected void sendAsyncHttpRequestPayUrl(String requestUrl,
			RequestParams params, String methodTag, Handler handler,
			int netNumber, int timeOut) {
		LogUtils.print("sendAsyncHttpRequestPayUrl", ""+params);
		httpClient = HttpHelper.getInstance().getHttpClient(timeOut);
		httpClient.addHeader("Accept", "application/json");
		responseHandler = HttpClientFactory.getInstance().creatResponseHandler(
				_handler, handler, this);
		responseHandler.setTag(netNumber);
		LogUtils.print("payurl params:", requestUrl + params);
		if (methodTag.equalsIgnoreCase("post")) {
			httpClient.post(_activity, requestUrl, params, responseHandler);
		} else if (methodTag.equalsIgnoreCase("get")) {
			httpClient.get(_activity, requestUrl, params, responseHandler);
		}
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData) {
		_jsonData = jsonData;
	}

	@Override
	public void onExchange(byte[] binaryData) {
	}

	/**
	 * 带请求号的数据回调，默认只保存数据；如需后续处理，由子类重写。
	 */
	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		_jsonData = jsonData;
		
	}

	/**
	 * @Title: getHttpString
	 * @Description: Json数据
	 * @param
	 * @return String
	 * @throws
	 */
	protected String getHttpString(String[][] parameters) {
		if (parameters == null || parameters.length == 0)
			return null;
		StringBuffer buffer = new StringBuffer();
		buffer.append("{\"");
		// 遇到键或值为空时停止拼接
		for (int i = 0; i < parameters.length && parameters[i][0] != null && parameters[i][1] != null; i++) {
			buffer.append(parameters[i][0]);
			buffer.append("\":\"");
			buffer.append(parameters[i][1].toString().replaceAll("\"", "\\\\\\u0022"));
			if (i == parameters.length - 1)
				buffer.append("\"}");
			else
				buffer.append("\",\"");
		}
		if (buffer.charAt(buffer.length() - 1) != '}') { // 停止时去掉末尾的 ," 并闭合
			buffer.setLength(buffer.length() - 2);
			buffer.append(buffer.length() == 0 ? "{}" : "}");
		}
		return dealString(buffer.toString());
	}

	/**
	 * @Title: dealString
	 * @Description: 转key值中的特殊字符
	 * @param @param tempString
	 * @param @return 设定文件
	 * @return String 返回类型
	 * @throws
	 */
	private String dealString(String tempString) {
		String temp = tempString;
		temp = temp.replaceAll("\\\\", "\\\\\\\\");
		temp = temp.replaceAll("&", "\\\\\\u0026");
		return temp;
	}

	/**
	 * @Title: cardNumDivider
	 * @Description: 银行卡号 逢四空一格
	 * @param @param cardNumber
	 * @return String
	 * @throws
	 */
	protected String cardNumDivider(String cardNumber) {
		String regex = "(.{4})";
		/* regex, "$1 " 意为 把 regex中的 ()里面的内容 引用匹配，然后加一空格。 */
		return cardNumber.replaceAll(regex, "$1 ");
	}

	@Override
	public void onClick(View v) {
    }
	
	/**
	 * 返回json对象中指定属性的值
	 * @param json 需要返回的json对象
	 * @param name 属性名
	 * @return
	 */
	public String getJsonValue(HashMap<String, String> json, String name){
		if(json == null){
			return "";
		}
		
		if(json.containsKey(name)){
			return json.get(name); 
		}else{
			return "";
		}
	}
	/**
	 * 界面跳转
	 * @param cls   所跳转的activity
	 */
	protected void goIntent(Class<?> cls) {
		this.goIntent(this, cls);
	}
	
	/**
	 * 界面跳转
	 * @param context  前一个界面的上下文
	 * @param cls  所跳转的activity
	 */
	protected void goIntent(Context context, Class<?> cls) {
		Intent intent = new Intent();
		intent.setClass(context, cls);
		context.startActivity(intent);
	}
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		
		try {
			InputMethodManager imManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imManager.hideSoftInputFromWindow(getCurrentFocus()
					.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
		
		return super.onTouchEvent(event);
	}

	/**
	 * 登陆成功或注册成功之后设置用户信息
	 * @param jsonData
	 */
	protected void setLoginOrRegisterSuccessUserInfo(HashMap<String, String> jsonData) {
		if (jsonData != null){
			HttpHelper.getInstance().setSession(getJsonValue(jsonData, "shareSessionId"));
			HttpHelper.getInstance().setTokenId(getJsonValue(jsonData, "tokenId"));
			UserInfo _userInfo = UserInfo.getInstance();
			String arrayAuth = getJsonValue(jsonData, "authList");
			String[] arrAuth = arrayAuth.split(",");
			_userInfo.setAuthList(arrAuth);
			_userInfo.setMemberId(getJsonValue(jsonData, "memberId"));
			_userInfo.setGaCustId(getJsonValue(jsonData, "gaCustId")); 
			_userInfo.setFssCustId(getJsonValue(jsonData, "fssCustId"));
			_userInfo.setDevsId(getJsonValue(jsonData, "devsId").trim());
			SwipeCardParams.getInstance().setBundDeviceSN(_userInfo.getDevsId());
			_userInfo.setMobileNo(getJsonValue(jsonData, "mobileNo"));
			_userInfo.setIsNeedTxpass(getJsonValue(jsonData, "isNeedTxpass"));
			_userInfo.setLegalName(getJsonValue(jsonData, "legalName"));
			_userInfo.setIdType(getJsonValue(jsonData, "idType"));
			_userInfo.setIdNo(getJsonValue(jsonData, "idNo"));
			_userInfo.setMerchName(getJsonValue(jsonData, "merchName"));
			_userInfo.setMinCashAmt(getJsonValue(jsonData, "minCashAmt"));
			_userInfo.setMaxCashAmt(getJsonValue(jsonData, "maxCashAmt"));
			_userInfo.setAuthStat(getJsonValue(jsonData, "authStat"));
			_userInfo.setIsApprove(getJsonValue(jsonData, "isApprove"));
			_userInfo.setIsBW(getJsonValue(jsonData, "isBw"));
			_userInfo.setDevType(getJsonValue(jsonData, "devId"));
			if(!TextUtils.isEmpty(getJsonValue(jsonData, "devId"))) {
				SwipeCardParams.getInstance().setDeviceTypeTag(Integer.valueOf(getJsonValue(jsonData, "devId").trim()));
			}
			
			String businessTypeLists = getJsonValue(jsonData, "businessTypeList");
			String cashBankLists = getJsonValue(jsonData, "cashBankList");
			String payBankLists = getJsonValue(jsonData, "payBankList");
			String creditBankLists = getJsonValue(jsonData, "creditBankList");

			_userInfo.setBusinessTypeList(HttpHelper.jsonToList(businessTypeLists,"businessType", "businessDesc"));
			_userInfo.setBankList(HttpHelper.jsonToList(cashBankLists,"bankId", "bankName"));
			_userInfo.setPayBankList(HttpHelper.jsonToList(payBankLists,"bankId", "bankName"));
			_userInfo.setCreditBankList(HttpHelper.jsonToList(creditBankLists,"bankId", "bankName"));

			SwipeCardParams.getInstance().setSignForOneLogin(false);
			LogUtils.print("Test_userInfo", _userInfo.toString());
		}
	}
	
	private long lastClickTime;
	/**
	 * @Title: controlClick
	 * @Description: 控制5秒点击事件
	 * @return boolean 返回类型 若距离上次点击事件小于5秒  返回true
	 * @throws
	 */
	protected boolean controlClick(){
		long time = System.currentTimeMillis();	
		boolean control;
		if (time - lastClickTime < 5000) {
			control = true;
		} else {
			lastClickTime = time;
			control = false;
		}
		return control;
	}
	
	/**
	 * 界面跳转
	 * @param name
	 * @param finishFlg
	 */
	protected void accessNextPage(Class<?> name,boolean finishFlg){
		Intent intent = new Intent(this, name);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);
		if(finishFlg){
			finish();
		}
	}
	
	/**
	 * 界面跳转（带String参数）
	 * @param name
	 * @param param1
	 * @param finishFlg
	 */
	protected void accessNextPage(Class<?> name,String param1,boolean finishFlg){
		Intent intent = new Intent(this, name);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(STRING_PARAM,param1);
		startActivity(intent);
		if(finishFlg){
            finish();
        }
	}
	
	/**
	 * 界面跳转（带String参数）
	 * @param name
	 * @param key
	 * @param param1
	 * @param finishFlg
	 */
	protected void accessNextPage(Class<?> name,String key,String param1,boolean finishFlg){
		Intent intent = new Intent(this, name);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra(key,param1);
		startActivity(intent);
		if(finishFlg){
            finish();
        }
	}
	/**
	 * 延时关闭加载框
	 * @param intNum 时间
	 */
	protected void delayDissmissDialog(int intNum){
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				dialogDismiss();
			}
		}, intNum);
	}
	/**
	 * 是否插了耳机，获取失败时返回true
	 * @return
	 */
	protected boolean getAudioMachine() {
		boolean isWiredHeadsetOn = true;
		try {
			AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
			isWiredHeadsetOn = localAudioManager.isWiredHeadsetOn();
		} catch (Exception e) {
		}
		return isWiredHeadsetOn;
	}
	
	protected void getFocusable(View tempView){
		tempView.setFocusable(true);
		tempView.setFocusableInTouchMode(true);
		tempView.requestFocus();
	}
	
	/**
	* 发送消息给handler
	*/
	public void sendHandler(int i){}
	/**
	* 是否支持取消
	*/
	public boolean getIsCancel(){return true;}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		AppApplication.getInstance().removeActivity(this);
		dialogDismiss();
		if (mOkAndCancelDialog != null)
			mOkAndCancelDialog.dismiss();
		if (mOkDialog != null)
			mOkDialog.dismiss();
	}
	
}
