/*
 * Runs the first registration step: it collects a phone number and password, checks them locally
 * and posts a registration request whose reply opens RegisterNextActivity. The text watchers and
 * the agreement toggle keep three flags (phone empty, password empty, terms accepted), and
 * changeBtnState derives the Next button's enabled state from them. The password is MD5-hashed
 * with a fixed suffix before sending, and a checksum over all request fields goes with it.
 * onExchange turns a successful reply into a message for myHandler, which closes the progress
 * dialog and moves to the next screen.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.AppConstant;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.calmeza.safeinputlib.SafeEditView;

import java.util.HashMap;

public class RegisterFristActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Points at the live instance so other code can reach it; set in inint and cleared in
	 * onDestroy.
	 */
	public static Activity instance;
	private EditText edtPhonenum;
	private ImageView imvPhonenumDel;
	private SafeEditView edtPsd;
	private ImageView imvPsdDel;
	private ImageView imvPsdHide;
	private TextView tvChecked;
	private TextView tvUserProtocol;
	private Button btnNext;
	private final int DELETE_PHONENUM = 1;
	private final int DELETE_PASSWORD = 2;
	private boolean isPsdVisible = false;
	/**
	 * The empty flags start true and the agreement flag false, so the button is only enabled after
	 * text is typed and the terms are ticked; before any change the layout's own state applies.
	 */
	private boolean isPhoneNumberEmty = true;
	private boolean isPasswordEmty = true;
	private boolean isCheckedUserProtocol = false;
	private String phoneNumberStr;
	private String passwordStr;
	private boolean ispPhnumRemember;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register_first);
		inintView();
		inint();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000003", null);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clears only when it still points at this instance, so destroying an older copy never
		// erases a newer one's reference.
		if (instance == this)
			instance = null;
	}

	private void inintView() {
		setupTopBaseView(getResources().getString(R.string.register_title), true);
		edtPhonenum = findViewById(R.id.edt_register_phonenum);
		imvPhonenumDel = findViewById(R.id.imv_phonenum_del);
		edtPsd = findViewById(R.id.edt_register_psd);
		imvPsdDel = findViewById(R.id.imv_psd_del);
		imvPsdHide = findViewById(R.id.imv_psd_hide);
		tvChecked = findViewById(R.id.tv_register_checked);
		tvUserProtocol = findViewById(R.id.tv_register_user_protocol);
		btnNext = findViewById(R.id.btn_register_next);
	}

	private void inint() {
		instance = this;
		AppApplication.getInstance().addActivity(this);
		imvPsdHide.setOnClickListener(this);
		tvChecked.setOnClickListener(this);
		tvUserProtocol.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		imvPhonenumDel.setOnClickListener(this);
		imvPsdDel.setOnClickListener(this);
		edtPhonenum.addTextChangedListener(new MyEditTextWatcher(DELETE_PHONENUM));
		edtPsd.addTextChangedListener(new MyEditTextWatcher(DELETE_PASSWORD));
		// Only stored here and forwarded to RegisterNextActivity once the request succeeds.
		ispPhnumRemember = getIntent().getBooleanExtra("ispPhnumRemember", false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.imv_phonenum_del:
			edtPhonenum.setText(null);
			break;
		case R.id.imv_psd_del:
			edtPsd.clear();
			break;
		case R.id.imv_psd_hide:
			showOrHidePsd();
			break;
		case R.id.tv_register_checked:
			switchCheckedUserProtocol();
			// Recomputed here because ticking the terms fires no text watcher.
			changeBtnState();
			break;
		case R.id.tv_register_user_protocol:
			Intent intent = new Intent(RegisterFristActivity.this, ProtocolTextActivity.class);
			intent.putExtra("htmlName", "4");
			intent.putExtra("headTitle", getResources().getString(R.string.register_user_protocol_2));
			startActivity(intent);
			break;
		case R.id.btn_register_next:
			// Read fresh on each tap; registerRequest and the success handler use these fields,
			// not the arguments checked below.
			phoneNumberStr = edtPhonenum.getText().toString();
			passwordStr = edtPsd.getText1();
			edtPsd.hideKeyboard();
			EditTextInputUtils.hideSoftInput(edtPhonenum, RegisterFristActivity.this);
			checkInputValue(phoneNumberStr, passwordStr);
			break;
		default:
			break;
		}
	}
	
	private void checkInputValue(String userNameStr, String passwordStr){
		// Checks run in order and stop at the first failure, so only one toast shows: "1380013800"
		// (10 digits) gets the format message before the password is looked at.
		if (TextUtils.isEmpty(userNameStr)) {  //手机号不能为空
			showToast(this, "请输入手机号", 2000);
		} else if (userNameStr.length() != 11) { //手机号长度校验
			showToast(this, "手机号码格式有误", 2000);
		} else if (TextUtils.isEmpty(passwordStr)) {	
			showToast(this, "请输入密码", 2000);
		} else if(!EditTextInputUtils.checkLoginPasswordRule(passwordStr)){
			showToast(this, "密码格式错误", 2000);
		} else {
			registerRequest();
		}

	}

	/**
	 * 显示或隐藏密码
	 */
	private void showOrHidePsd() {
		if (!isPsdVisible) {
			isPsdVisible = true;
			imvPsdHide.setImageResource(R.drawable.btn_showpass);
			edtPsd.setKeyShow(true);
		} else {
			isPsdVisible = false;
			imvPsdHide.setImageResource(R.drawable.btn_hidepass);
			edtPsd.setKeyShow(false);
		}
		// After switching visibility, places the caret after the last character so further typing
		// appends; skipped when empty since there is nowhere to move.
		Editable psdcontent = edtPsd.getText();
		if (!TextUtils.isEmpty(psdcontent)) {
			int position = psdcontent.length();
			Selection.setSelection(psdcontent, position);
		}
	}

	/**
	 * 切换是否接受用户协议
	 */
	private void switchCheckedUserProtocol() {
		if (!isCheckedUserProtocol) {
			isCheckedUserProtocol = true;
			setTvLeftDrawables(tvChecked, R.drawable.ic_login_remember_select);
		} else {
			isCheckedUserProtocol = false;
			setTvLeftDrawables(tvChecked, R.drawable.ic_login_remember);
		}
	}

	/**
	 * 设置左边drawable
	 * 
	 * @param tView
	 * @param id
	 */
	protected void setTvLeftDrawables(TextView tView, int id) {
		@SuppressWarnings("deprecation")
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables draws nothing unless the drawable already has bounds, so they are
		// set to its intrinsic minimum size.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(),
				drawable.getMinimumHeight());
		tView.setCompoundDrawables(drawable, null, null, null);
	}

	private class MyEditTextWatcher implements TextWatcher {
		/**
		 * Either DELETE_PHONENUM or DELETE_PASSWORD; picks which field's flag and clear icon this
		 * watcher updates.
		 */
		private int id;

		public MyEditTextWatcher(int id) {
			this.id = id;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (id) {
			case DELETE_PHONENUM:
				if (TextUtils.isEmpty(s)) {
					// INVISIBLE rather than GONE keeps the icon's space, so the field does not
					// shift as it empties.
					imvPhonenumDel.setVisibility(View.INVISIBLE);
					isPhoneNumberEmty = true;
				} else {
					imvPhonenumDel.setVisibility(View.VISIBLE);
					isPhoneNumberEmty = false;
				}
				break;
			case DELETE_PASSWORD:
				if(TextUtils.isEmpty(s)) {
					imvPsdDel.setVisibility(View.INVISIBLE); 
					isPasswordEmty = true;
				 } else {
					 imvPsdDel.setVisibility(View.VISIBLE); 
					 isPasswordEmty = false;
				 } 
				break;
			}
			// Runs after every edit of either field, so the button follows both flags at once.
			changeBtnState();
		}

		@Override
		public void afterTextChanged(Editable s) {

		}
	}
	private void changeBtnState(){
		// Enabled only when both fields hold text and the terms are ticked; any one missing
		// disables it.
		if (isPasswordEmty || isPhoneNumberEmty || !isCheckedUserProtocol) {
			btnNext.setEnabled(false);
		}else{
			btnNext.setEnabled(true);
		}
	}
	private void registerRequest() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this, "网络无法连接", 2000);
		} else {
			dialogRemind("正在验证，请稍候。", false);
			// Set just before each request; its effect lies in HttpHelper.
			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();
			// The server gets MD5(password + "SELRELIA"), never the plain password.
			String psdMd5result = md5.getMD5ofStr(passwordStr+"SELRELIA");
			String[][] params = new String[6][2];
			params[0][0] = "loginId"; // 用户id
			params[0][1] = phoneNumberStr;
			params[1][0] = "password"; // 密碼
			params[1][1] = psdMd5result;
			params[2][0] = "stepFlag"; // 步骤标志，为第一步
			params[2][1] = AppConstant.stepFlag[0];
			params[3][0] = "orgId";
			params[3][1] = org_id;
			params[4][0] = "version"; // 版本号
			params[4][1] = "1.2.3";
			params[5][0] = "checkValue"; // 校验码
			// Checksum is MD5 of phone, password hash, step flag, org id, version and the suffix
			// joined in that order; the version text here must stay equal to params[4][1] or the
			// two values disagree.
			params[5][1] = md5.getMD5ofStr(phoneNumberStr+psdMd5result+AppConstant.stepFlag[0]+params[3][1]+"1.2.3SELRELIA");
			String reqStr = getHttpString(params);
			// The reply arrives through onExchange; myHandler is also given to the request call,
			// with a 20000 ms timeout.
			sendAsyncHttpRequest(NetworkManager.REGISTER, reqStr, "post", myHandler, NetworkNumber.REGISTER, 20000);
		}
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		// The base class is run first; only a REGISTER reply then posts message 1.
		super.onExchange(jsonData, netNumber);
		Message msg = new Message();
		switch (netNumber) {
		case NetworkNumber.REGISTER:
			msg.obj = "短信验证码发送成功！";
			msg.what = 1;
			myHandler.sendMessage(msg);
			break;
		}
	}
	/**
	 * Created on the main thread, so its messages run there and may touch views and start
	 * activities.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Closes the progress dialog for every message, success or not.
			dialogDismiss();
			switch (msg.what) {
			case 1:
				// A null text skips both the toast and navigation.
				if (msg.obj != null) {
					showToast(_activity, msg.obj.toString(), 2000);
					Intent intent = new Intent(RegisterFristActivity.this, RegisterNextActivity.class);
					intent.putExtra("user_phonenumber", phoneNumberStr);
					intent.putExtra("user_password", passwordStr);
					intent.putExtra("ispPhnumRemember", ispPhnumRemember);
					// Sent as 0 on this path; RegisterNextActivity receives the phone, plain
					// password and remember flag with it.
					intent.putExtra("flag", 0);
					startActivity(intent);
				}
				break;
			// Any message with this code only shows its text.
			case NetworkNumber.COMMON_FLAG:
				if (msg.obj != null)
					showToast(_activity, msg.obj.toString(), 2000);
				break;
			}
		}
	};
}
