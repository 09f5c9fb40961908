/*
 * Verifies an SMS code, then either sets the trade password (chkType "3") or binds a bank card
 * (chkType "2"). On creation it reads the intent extras, requests an SMS code and starts a
 * countdown on the resend label. The confirm button picks a request by chkType. Each request is a
 * key/value array signed with an MD5 checkValue. Results arrive in onExchange, which maps the
 * network number to a message code and posts it to myHandler. handleMessage then dismisses the
 * progress dialog and closes the related screens. The timer is cancelled on resend and in
 * onDestroy.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.MyCountDownTimer;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.util.HashMap;

/**
 * 
 * 设置交易密码--验证手机短信验证码
 * 
 */
public class SetPassMessageCheckActivity extends BaseActivity {
	
	private EditText edMsgCode;
	private Button btnCommit;
	private String phoneNumberStr;
	private TextView tvUserPhone; //用户手机号码
	/**
	 * Starts false, so the confirm button stays enabled until the watcher first sees an empty
	 * field.
	 */
	private boolean isMsgCodeEmpty; // 验证码是否为空
	private MyCountDownTimer timer;
	private ImageView ivCodeClear;
	private TextView tvSeconds;
	private Context mContext;
	//type:2 银行卡  3：手机紧急第一次设交易密码
	private String chkType ;
	private String idno; //证件号
	private String payPass; //新密码
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.activity_register_next);
			mContext = SetPassMessageCheckActivity.this;
			// inintView must run first because inint writes to tvUserPhone and hands tvSeconds to
			// the timer.
			inintView();
			inint();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// chkType is already read by onCreate here, so the event code matches the flow.
		if("2".equals(chkType)){
			PostbeUtils.sendPostbe("9000030", null);
		}else if("3".equals(chkType)){
			PostbeUtils.sendPostbe("9000041", null);
		}
	}
	
	private void inintView(){
		setupTopBaseView(getResources().getString(R.string.register_next_title), true);
		tvUserPhone = findViewById(R.id.tv_register_next_phmunber);
		edMsgCode = findViewById(R.id.edt_register_phonenum);
		ivCodeClear=findViewById(R.id.imv_identifying_code_del);
		tvSeconds=findViewById(R.id.tv_get_identifying_code);
		btnCommit = findViewById(R.id.btn_register_next);
		edMsgCode.addTextChangedListener(new MyEditTextWatcher(R.id.edt_register_phonenum));
		btnCommit.setText("确定");
		
		ivCodeClear.setOnClickListener(this);
		btnCommit.setOnClickListener(this);
		tvSeconds.setOnClickListener(this);
	}
	
	private void inint(){
		//type为3时, param1为证件号, param2为新密码
		chkType = this.getIntent().getStringExtra("chkType");
		idno=this.getIntent().getStringExtra("param1");
		payPass=this.getIntent().getStringExtra("param2");
		phoneNumberStr= UserInfo.getInstance().getMobileNo();
		tvUserPhone.setText(Utils.centerHidePhone(phoneNumberStr));
		// The timer starts even when sendActivationCode skipped the request for lack of network.
		sendActivationCode();//发送激活号
		refreshTimer(); //开启计时器
	}
	
	/**
	 * 创建计时器
	 */
	private void refreshTimer(){
		// The resend click only acts while tvSeconds is enabled, so the timer's handling of that
		// view controls when resending is possible.
		timer=new MyCountDownTimer( this, tvSeconds);
		timer.start();
	}
	
	/**
	 * 清除计时器
	 */
	private void cancleTimer(){
		// Null-safe and clears the field, so a resend followed by onDestroy never cancels the same
		// timer twice.
		if(timer!=null){
			timer.cancel();
			timer=null;
		}
	}
	
	/**
	 * 发送验证短信
	 */
	private void sendActivationCode() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this,"网络无法连接", 2*1000);
		}else{
			dialogRemind("正在发送短信验证码，请稍候。",false);
			// A static flag shared through HttpHelper; every request in this class sets it to 1
			// first.
			HttpHelper.httptag = 1;
			MD5Hash md5=new MD5Hash();
			String[][] item = new String[6][2];
			item[0][0] = "orgId";
			item[0][1] = org_id;
			item[1][0] = "mobileNo";
			item[1][1] = phoneNumberStr;
			item[2][0] = "chkType";
			item[2][1] = chkType;
			item[3][0] = "shareSessionId";
			item[3][1] = HttpHelper.getInstance().getSession();
			item[4][0] = "tokenId";
			item[4][1] = HttpHelper.getInstance().getTokenId();
			item[5][0] = "checkValue";
			// The digest covers orgId, mobile number and chkType plus the fixed suffix, in that
			// order; a null chkType is concatenated as the text "null".
			item[5][1] = md5.getMD5ofStr(item[0][1]+phoneNumberStr+chkType+"SELRELIA");
			String reqStr = getHttpString(item);
			// The reply returns through onExchange tagged MOBILE_VALID_NUM_L; the last argument is
			// the timeout passed to the base class.
			sendAsyncHttpRequest(NetworkManager.MOBILE_VALID_NUM_L, reqStr, "get", myHandler,
					NetworkNumber.MOBILE_VALID_NUM_L,20000);
		}
	}
	
	/**
	 * 请求绑定银行卡
	 */
	private void reqAddPayCard() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(getString(R.string.err_unconnect));
		} else {
			dialogRemind("正在发送请求，请稍候。",false);
			HttpHelper.httptag = 1;
			MD5Hash md5=new MD5Hash();
			// Fourteen pairs, with dcType fixed at "20" and stepFlag at "1".
			String[][] item = new String[14][2];// 连接字串
			item[0][0] = "orgId";
			item[0][1] = org_id;
			item[1][0] = "loginId";
			item[1][1] = UserInfo.getInstance().getMobileNo();
			item[2][0] = "memberId";
			item[2][1] = UserInfo.getInstance().getMemberId();
			item[3][0] = "cardName";
			item[3][1] = UserInfo.getInstance().getLegalName();
			item[4][0] = "dcType";
			item[4][1] = "20";
			item[5][0] = "idNo";
			item[5][1] = UserInfo.getInstance().getIdNo();
			item[6][0] = "bankId";
			// bankId, cardId and phone come from the caller's intent, while loginId, memberId,
			// cardName and idNo come from UserInfo.
			item[6][1] = getIntent().getStringExtra("bankId");
			item[7][0] = "cardId";
			item[7][1] =getIntent().getStringExtra("cardId");
			item[8][0] = "mobileNo";
			item[8][1] = getIntent().getStringExtra("phone");
			item[9][0] = "stepFlag";
			item[9][1] = "1";
			item[10][0] = "validateCode";
			item[10][1] = edMsgCode.getText().toString().trim();
			item[11][0] = "shareSessionId";
			item[11][1] = HttpHelper.getInstance().getSession();
			item[12][0] = "tokenId";
			item[12][1] = HttpHelper.getInstance().getTokenId();
			item[13][0] = "checkValue";
			// Hashes the values of items 0 to 10 in array order plus the suffix, leaving out
			// session and token; only this request uses the two-argument overload and lower-cases
			// the result.
			item[13][1] = md5.getMD5ofStr(item[0][1]+UserInfo.getInstance().getMobileNo()+UserInfo.getInstance().getMemberId()+
					UserInfo.getInstance().getLegalName()+"20"+UserInfo.getInstance().getIdNo()+getIntent().getStringExtra("bankId")+
					getIntent().getStringExtra("cardId")+getIntent().getStringExtra("phone")+"1"+edMsgCode.getText().toString().trim()+"SELRELIA",true).toLowerCase();
			String reqStr = getHttpString(item);
			sendAsyncHttpRequest(NetworkManager.ADD_PAYCARD, reqStr, "post", myHandler,
					NetworkNumber.ADD_PAYCARD,20000);
		}
	}
	
	/**
	 * 设置交易密码
	 */
	private void setPayPassRequeset() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this,"网络无法连接", 2*1000);
		} else {
			dialogRemind("正在发送请求，请稍候。",false);
			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();// POST方式
			// The password is sent only as this salted digest, which also stands in for item 4 in
			// checkValue.
			String pass=md5.getMD5ofStr(payPass+"SELRELIA");
			String[][] item = new String[10][2];// 连接字串
			item[0][0] = "orgId";
			item[0][1] = org_id;
			item[1][0] = "loginId";
			item[1][1] = UserInfo.getInstance().getMobileNo();
			item[2][0] = "memberId";
			item[2][1] = UserInfo.getInstance().getMemberId();
			item[3][0] = "idNo";
			item[3][1] = idno;
			item[4][0] = "userTxpass";
			item[4][1] = pass;
			item[5][0] = "stepFlag";
			item[5][1] = "1";
			item[6][0] = "validateCode";
			item[6][1] = edMsgCode.getText().toString().trim();
			item[7][0] = "shareSessionId";
			item[7][1] = HttpHelper.getInstance().getSession();
			item[8][0] = "tokenId";
			item[8][1] = HttpHelper.getInstance().getTokenId();
			item[9][0] = "checkValue";
			// Covers items 0 to 6, with pass as item 4, then the suffix.
			item[9][1] = md5.getMD5ofStr(item[0][1] + item[1][1] + item[2][1]
					+ item[3][1] + pass + item[5][1]+ item[6][1] + "SELRELIA");
			String reqStr = getHttpString(item);
			sendAsyncHttpRequest(NetworkManager.SET_PWD, reqStr, "post", myHandler,
					NetworkNumber.SET_PWD,20000);
		}
	}
	
	/**
	 * Built when the activity is constructed; every UI reaction to a network result runs in
	 * handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Runs for every message, so even code 1 (SMS sent), which has no case, still closes
			// the progress dialog.
			dialogDismiss();
			switch (msg.what) {
			case 2:
				//用户设置交易密码请求
				AppApplication.getInstance().finishActivity(SetPayPassBeforeActivity.class);
				AppApplication.getInstance().finishActivity(SetPayPassActivity.class);
				UserInfo.getInstance().setIsSetPassWord("1");
				showDialogOK(mContext,"交易密码设置成功", "提示", 0,"确定");
				
				break;
			case 3:
				//绑定银行卡请求
				showToast("银行卡绑定成功");
				if (AddBankCardActivity.instance != null)
					AddBankCardActivity.instance.finish();
				if (MyBankCardActivity.instance != null)
					MyBankCardActivity.instance.finish();
				// A static flag, set even when no instance was open.
				MyBankCardActivity.ifRefresh = true;
				// The web screen is flagged only when the caller passed fromWeb as true.
				if(getIntent().getBooleanExtra("fromWeb", false)){
					
					FinanceWebActivity.ifRefresh = true;
				}
				finish();
				break;
			case NetworkNumber.COMMON_FLAG:
				// On any error the entered code is cleared, so the user must type it again;
				// msg.obj carries the error text.
				edMsgCode.setText(null);
				showToast((Activity)mContext, (String) msg.obj, 2*1000);
				break;
			}
		}
	};
	
	// 提示对话框点击确认对应事件
	public void dialogOK(int dialogIndex) {
		super.dialogOK(dialogIndex);
		switch (dialogIndex) {
		case 0:// 提示信息框
			this.finish();
			break;
		}
	}
	
	@Override
	public void onExchange(HashMap<String, String> _jsonData, int netNumber) {
		super.onExchange(_jsonData);
		LogUtils.print("Test", _jsonData.toString());
		dialogDismiss();
		// A freshly obtained Message has what 0, so a netNumber with no case reaches the handler
		// only to dismiss the dialog.
		Message msg = myHandler.obtainMessage();
		
		switch (netNumber) {
		case NetworkNumber.MOBILE_VALID_NUM_L:
			msg.what = 1;
			msg.obj = "短信请求成功";
			break;
		case NetworkNumber.SET_PWD:
			msg.what = 2;
			msg.obj = "密码设置请求成功";
			break;
		case NetworkNumber.ADD_PAYCARD:
			msg.what = 3;
			msg.obj = "银行卡绑定成功";
			break;
		default:
			break;
		}
		myHandler.sendMessage(msg);
	}
	
	private void showResult(String status) {
		if ("1".equals(status) || "2".equals(status) || !"3".equals(status)) {
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_register_next: //确定
			// Only the password flow is checked locally first; the bank-card flow sends the
			// entered code as it is.
			if("3".equals(chkType)){
				checkInputValue();
			}else if("2".equals(chkType)){
				reqAddPayCard();
			}
			
			break;
		case R.id.imv_identifying_code_del:
			//清除验证码
			edMsgCode.setText(null);
			break;
		case R.id.tv_get_identifying_code:
			//倒计时操作
			if(tvSeconds.isEnabled()){
				
				// Hides the keyboard before resending so the countdown label stays in view.
				EditTextInputUtils.hideSoftInput(edMsgCode, mContext);
				
				//重新发送验证码
				sendActivationCode();
				PostbeUtils.sendPostbe("9000042", null);
				
				// Dropping the old timer before starting a new one keeps two countdowns from
				// driving tvSeconds at once.
				cancleTimer();
				refreshTimer(); //开启计时器
			}
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * 校验输入的验证码
	 */
	private void checkInputValue() {
		// Checks run in order and only the first failure is shown; " 123456 " passes after trim,
		// "12345" fails.
		if(edMsgCode.getText().toString().trim().length()!=6){
			showToast(this,"验证码格式错误", 2*1000);
		}else if(TextUtils.isEmpty(idno)){
			showToast(this,"证件号为空", 2*1000);
		}else if(TextUtils.isEmpty(payPass)){
			showToast(this,"新密码为空", 2*1000);
		}else if(TextUtils.isEmpty(phoneNumberStr)){
			showToast(this,"手机号为空", 2*1000);
		}else{
			setPayPassRequeset(); //设置交易密码
		}
	}
	
	/**
	 * Called only from the watcher, after each text change.
	 */
	private void changeBtnState() {
		if (isMsgCodeEmpty) {
			btnCommit.setEnabled(false);
		} else {
			btnCommit.setEnabled(true);
		}
	}
	
	/**
	 *
	 * 监听文本输入框是否为空
	 * 
	 */
	private class MyEditTextWatcher implements TextWatcher {
		/**
		 * Selects which field's rules apply; this screen registers the watcher only for the code
		 * field.
		 */
		private int id;
		
		public MyEditTextWatcher(int id) {
			this.id = id;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,int after) {
		}
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,int count) {
			switch (id) {
			case R.id.edt_register_phonenum:
				if (TextUtils.isEmpty(s.toString())) {
					ivCodeClear.setVisibility(View.INVISIBLE);
					isMsgCodeEmpty = true;
				} else {
					ivCodeClear.setVisibility(View.VISIBLE);
					isMsgCodeEmpty = false;
				}
				break;
			}
			changeBtnState();
		}
		
		@Override
		public void afterTextChanged(Editable s) {
		}
	}
	
	/**
	 * 页面退出
	 * 
	 */
	protected void onDestroy() {
		super.onDestroy();
		// Stops the countdown so it no longer updates tvSeconds after the screen is gone.
		cancleTimer();
	}
	
	
}
