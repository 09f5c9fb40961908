/*
 * Lets the user change either the login password or the trade password, depending on the integer
 * "type" extra read in onCreate. Modes 0 and 2 set up the login texts and rule; mode 1 sets up the
 * trade texts, a six-digit rule and a link to reset the trade password. Two text watchers keep the
 * delete icons and the next button in step with both fields. On next, the trimmed new password is
 * checked, then both passwords are hashed and sent as a signed request. Success returns through
 * onExchange and error text through mHandler; mode 2 also clears the login state whenever the
 * screen is left.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.itron.ToolStatic;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.EditTextInputUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;
import com.calmeza.safeinputlib.SafeEditView;

import java.util.HashMap;

/**
 * Description：密码修改界面的Activity
 */
public class PasswordAlterActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * A trade password must be exactly six ASCII digits: "123456" passes, while "12345" or
	 * "12345a" fails. This is only applied when pswdtype_flag is 1.
	 */
	private static final String NEW_TRADEPSW_REGEX = "^[0-9]{6}$";

	private Context mContext;
	/**
	 * Screen mode from the "type" extra, defaulting to 0. Modes 0 and 2 change the login password
	 * and 1 the trade password. Any other value leaves the laid-out texts untouched and makes the
	 * next button do nothing.
	 */
	private int pswdtype_flag;
	private TextView title_tv, hint_top_tv, hint_passwordrule_tv, user_id_tv;
	private TextView original_pswd_tv, new_pswd_tv, reset_trade_tv;
	private ImageView original_pswd_del_iv, new_pswd_del_iv;
	private ImageView original_pswd_show_iv, new_pswd_show_iv;
	private SafeEditView original_pswd_et, new_pswd_et;
	private Button next_bt;

	/**
	 * Whether each field currently shows its plain keys. Both start hidden and are flipped by the
	 * matching show icon in onClick.
	 */
	private Boolean original_pswd_show_boolean = false;
	private Boolean new_pswd_show_boolean = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_alterpswd);

		mContext = this;
		// This is read before initViews so the titles, hints and rule text match the mode.
		pswdtype_flag = this.getIntent().getExtras().getInt("type", 0);

		AppApplication.getInstance().addActivity(this);

		initViews();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The event codes are sent each time the screen becomes visible, not only on creation: two
		// codes for the login modes and one for the trade mode.
		if (pswdtype_flag == 0 || pswdtype_flag == 2) {
			PostbeUtils.sendPostbe("9000049", null);
			PostbeUtils.sendPostbe("9000041", null);
		} else if (pswdtype_flag == 1) {
			PostbeUtils.sendPostbe("9000050", null);
		}

	}

	private void initViews() {
		title_tv = findViewById(R.id.alter_title_tv);
		hint_top_tv = findViewById(R.id.alter_hint_login);
		hint_passwordrule_tv = findViewById(R.id.alter_hint_pswdrule);
		user_id_tv = findViewById(R.id.alter_hint_num);
		// The mobile number is passed through Utils.centerHidePhone before it is displayed.
		user_id_tv.setText(Utils.centerHidePhone(UserInfo.getInstance().getMobileNo()));
		original_pswd_tv = findViewById(R.id.alter_original_tv);
		new_pswd_tv = findViewById(R.id.alter_new_tv);
		original_pswd_del_iv = findViewById(R.id.alter_original_del);
		original_pswd_del_iv.setOnClickListener(this);
		new_pswd_del_iv = findViewById(R.id.alter_new_del);
		new_pswd_del_iv.setOnClickListener(this);
		original_pswd_et = findViewById(R.id.alter_original_et);
		original_pswd_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The delete icon is shown only while this field holds text.
				if (TextUtils.isEmpty(s)) {
					original_pswd_del_iv.setVisibility(View.GONE);
				} else {
					original_pswd_del_iv.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Both watchers call the same check after every edit, so the button state always
				// reflects the two fields together.
				changeNewPswdNextBt();

			}
		});

		new_pswd_et = findViewById(R.id.alter_new_et);
		new_pswd_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (TextUtils.isEmpty(s)) {
					new_pswd_del_iv.setVisibility(View.GONE);
				} else {
					new_pswd_del_iv.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				// do nothing
			}

			@Override
			public void afterTextChanged(Editable s) {
				changeNewPswdNextBt();

			}
		});

		original_pswd_show_iv = findViewById(R.id.alter_original_show);
		original_pswd_show_iv.setOnClickListener(this);
		new_pswd_show_iv = findViewById(R.id.alter_new_show);
		new_pswd_show_iv.setOnClickListener(this);
		next_bt = findViewById(R.id.alter_bt_next);
		next_bt.setOnClickListener(this);
		reset_trade_tv = findViewById(R.id.alter_resettradepswd);
		reset_trade_tv.setOnClickListener(this);

		// In the trade mode the top hint is hidden and the reset-trade-password link is shown; the
		// login modes do the reverse.
		if (pswdtype_flag == 0 || pswdtype_flag == 2) {
			title_tv.setText(this.getResources().getString(R.string.alter_login_title));
			hint_top_tv.setText(this.getResources().getString(R.string.alter_login_hint));
			original_pswd_tv.setText(this.getResources().getString(R.string.alter_login_original));
			original_pswd_et.setHint(this.getResources().getString(R.string.alter_login_original_hint));
			new_pswd_tv.setText(this.getResources().getString(R.string.alter_login_new));
			new_pswd_et.setHint(this.getResources().getString(R.string.alter_login_new_hint));
			hint_passwordrule_tv.setText(this.getResources().getString(R.string.alter_login_pswdrule));
			reset_trade_tv.setVisibility(View.GONE);
			hint_top_tv.setVisibility(View.VISIBLE);
		} else if (pswdtype_flag == 1) {
			title_tv.setText(this.getResources().getString(R.string.alter_trade_title));
			hint_top_tv.setText("");
			original_pswd_tv.setText(this.getResources().getString(R.string.alter_trade_original));
			original_pswd_et.setHint(this.getResources().getString(R.string.alter_trade_original_hint));
			new_pswd_tv.setText(this.getResources().getString(R.string.alter_trade_new));
			new_pswd_et.setHint(this.getResources().getString(R.string.alter_trade_new_hint));
			hint_passwordrule_tv.setText(this.getResources().getString(R.string.alter_trade_pswdrule));
			reset_trade_tv.setVisibility(View.VISIBLE);
			hint_top_tv.setVisibility(View.GONE);
		}
	}

	/**
	 * 方法摘要：改变设置新密码的下一步按钮可点击的状态 void
	 */
	private void changeNewPswdNextBt() {
		// Only emptiness is tested here, so a too-short password still enables the button. The
		// format rules run later in checkInputValue.
		if (TextUtils.isEmpty(original_pswd_et.getText1()) || TextUtils.isEmpty(new_pswd_et.getText1())) {
			next_bt.setEnabled(false);
		} else {
			next_bt.setEnabled(true);
		}
	}

	/**
	 * 方法摘要：检查新密码的有效性 void
	 */
	private void checkInputValue(String passwordStr) {
		// Login modes use EditTextInputUtils.checkLoginPasswordRule and the trade mode uses the
		// six-digit regex. On failure, only a toast is shown and no request is sent.
		if (pswdtype_flag == 0 || pswdtype_flag == 2) {
			if (EditTextInputUtils.checkLoginPasswordRule(passwordStr)) {
				alterLoginPswd();
			} else {
				showToast((Activity) mContext, "新密码必须由6-20位英文字母和数字组成！", 2000);
			}
		} else if (pswdtype_flag == 1) {
			Boolean flag = passwordStr.matches(NEW_TRADEPSW_REGEX);
			if (flag) {
				alterTradePswd();
			} else {
				showToast((Activity) mContext, "新交易密码必须由6位数字组成！", 2000);
			}
		}

	}

	private void alterTradePswd() {
		// Connectivity is checked before the waiting dialog opens, so being offline shows only a
		// toast.
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(getString(R.string.err_unconnect));
		} else {
			dialogRemind("请稍候。", false);// 显示弹出框

			MD5Hash md5 = new MD5Hash();
			// Each field is trimmed, "SELRELIA" is appended, and the result is hashed with
			// MD5Hash. Only these hashes go into the parameters, not the typed text.
			String oldpsdMd5result = md5.getMD5ofStr(original_pswd_et.getText1().trim() + "SELRELIA");
			String newpsdMd5result = md5.getMD5ofStr(new_pswd_et.getText1().trim() + "SELRELIA");
			HttpHelper.httptag = 1;

			// These are the parameter pairs in send order. checkValue is the MD5 of memberId, the
			// old hash, the new hash and the sign key joined without separators, built from the
			// same strings placed in oldPwd and newPwd.
			String[][] array = { { "memberId", UserInfo.getInstance().getMemberId() } // 用户会员号
					, { "oldPwd", oldpsdMd5result } // MD5（旧交易密码+key）
					, { "newPwd", newpsdMd5result } // MD5（新交易密码+key）
					, { "shareSessionId", HttpHelper.getInstance().getSession() }, { "tokenId", HttpHelper.getInstance().getTokenId() }
					// 校验串 Md5（用户号+旧交易密码+新交易密码+key）
					, { "checkValue", md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + oldpsdMd5result + newpsdMd5result + "YOUR_SIGN_KEY") } };

			String reqStr = getHttpString(array);
			// The reply is tagged NetworkNumber.ALTERPAYPASS so onExchange can tell it apart; the
			// timeout is 20000 ms.
			sendAsyncHttpRequest(NetworkManager.ALTER_PAYPASS, reqStr, "get", mHandler, NetworkNumber.ALTERPAYPASS, 20000);// 20秒超时
		}

	}

	/**
	 * 方法摘要：登录密码修改请求 void
	 */
	private void alterLoginPswd() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(getString(R.string.err_unconnect));
		} else {
			dialogRemind("请稍候。", false);// 显示弹出框
			MD5Hash md5 = new MD5Hash();
			String oldpsdMd5result = md5.getMD5ofStr(original_pswd_et.getText1().trim() + "SELRELIA");
			String newpsdMd5result = md5.getMD5ofStr(new_pswd_et.getText1().trim() + "SELRELIA");
			HttpHelper.httptag = 1;

			// The layout matches the trade request plus stepFlag "2". That same "2" is inserted
			// into checkValue between the new password hash and the sign key.
			String[][] array = { { "memberId", UserInfo.getInstance().getMemberId() } // 用户会员号
					, { "oldPwd", oldpsdMd5result } // MD5（旧登录密码+key）
					, { "newPwd", newpsdMd5result } // MD5（新登录密码+key）
					, { "stepFlag", "2" }, { "shareSessionId", HttpHelper.getInstance().getSession() }, { "tokenId", HttpHelper.getInstance().getTokenId() }
					// 校验串 Md5（用户号+旧登录密码+新登录密码+stepFlag+key）
					, { "checkValue", md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + oldpsdMd5result + newpsdMd5result + "2" + "YOUR_SIGN_KEY") } };

			String reqStr = getHttpString(array);
			sendAsyncHttpRequest(NetworkManager.ALTER_LOGINPASS, reqStr, "get", mHandler, NetworkNumber.ALTERLOGINPASS, 20000);// 20秒超时
		}

	}

	@Override
	public void goBack(View v) {
		// In mode 2, leaving the screen sets the login state to false and runs
		// ToolStatic.clearLinkInfo before finishing. onBackPressed repeats the same steps for the
		// system back key.
		if (pswdtype_flag == 2) {
			HttpHelper.getInstance().setLoginState(false); // 标志没有登录
			ToolStatic.clearLinkInfo();
		}
		this.finish();
	}

	@Override
	public void onBackPressed() {
		if (pswdtype_flag == 2) {
			HttpHelper.getInstance().setLoginState(false); // 标志没有登录
			ToolStatic.clearLinkInfo();
		}
		this.finish();
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		// The waiting dialog is dismissed before any success toast or finish.
		super.onExchange(jsonData);
		dialogDismiss();// 取消弹出框
		// The two requests are told apart by the tag given to sendAsyncHttpRequest.
		switch (netNumber) {
		case NetworkNumber.ALTERPAYPASS:
			showToast((Activity) mContext, "交易密码修改成功！", 2000);
			finish();
			break;
		case NetworkNumber.ALTERLOGINPASS:
			showToast((Activity) mContext, "登录密码修改成功！", 2000);
			// After a successful login password change in mode 2, the login state is cleared too,
			// so the user leaves this screen logged out.
			if (pswdtype_flag == 2) {
				HttpHelper.getInstance().setLoginState(false); // 标志没有登录
				ToolStatic.clearLinkInfo();
			}
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any message closes the waiting dialog. Only COMMON_FLAG with a non-null object shows
			// that object as toast text.
			dialogDismiss();// 取消弹出框
			switch (msg.what) {
			case NetworkNumber.COMMON_FLAG:
				if (msg.obj != null) {
					showToast((Activity) mContext, (String) msg.obj, 2000);
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.alter_original_del:
			original_pswd_et.clear();
			break;
		case R.id.alter_original_show:
			// The icon, the key visibility and the flag change together, so each tap flips all
			// three and they stay in step.
			if (!original_pswd_show_boolean) {
				original_pswd_show_iv.setImageResource(R.drawable.btn_showpass);
				original_pswd_et.setKeyShow(true);
				original_pswd_show_boolean = true;
			} else if (original_pswd_show_boolean) {
				original_pswd_show_iv.setImageResource(R.drawable.btn_hidepass);
				original_pswd_et.setKeyShow(false);
				original_pswd_show_boolean = false;
			}
			break;
		case R.id.alter_new_del:
			new_pswd_et.clear();
			break;
		case R.id.alter_new_show:
			if (!new_pswd_show_boolean) {
				new_pswd_show_iv.setImageResource(R.drawable.btn_showpass);
				new_pswd_et.setKeyShow(true);
				new_pswd_show_boolean = true;
			} else if (new_pswd_show_boolean) {
				new_pswd_show_iv.setImageResource(R.drawable.btn_hidepass);
				new_pswd_et.setKeyShow(false);
				new_pswd_show_boolean = false;
			}
			break;
		case R.id.alter_resettradepswd:
			// 跳转到重置交易密码页面
			accessNextPage(AuthenticationActivity.class, "resetPayPass", false); // 将页面标志传给下一页面
			break;
		case R.id.alter_bt_next:
			// The new password is trimmed before validation. The alter methods trim both fields
			// again when they hash them.
			checkInputValue(new_pswd_et.getText1().trim()); // 检查新密码是否有效
			break;
		default:
			break;
		}

	}

}
