/*
 * Collects an ID number and a new trade password, validates both, then opens
 * SetPassMessageCheckActivity with chkType "3" and the two values as param1 and param2. It
 * registers itself with AppApplication so the SMS screen can finish it by class once the password
 * is set. Text watchers keep each field's clear icon and the Next button in step with the input.
 * The eye icon toggles whether the secure field shows its characters.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;
import com.calmeza.safeinputlib.SafeEditView;

/**
 *  
 * 设置交易密码
 * 
 */
public class SetPayPassActivity extends BaseActivity implements View.OnClickListener{
	private EditText edCreditNum;
	private SafeEditView edPayPass;
	private Button btnNext;
	private Context mContext;
	private ImageView ivCreditClear,ivPassClear,ivPassShowFlag;
	/**
	 * Starts false to match the hidden state; only showOrHidePsd changes it.
	 */
	private boolean isPsdVisible = false;// 密码明文密文标识
	private TextView tvResetPayPass;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_setpassword);
		// Registration lets SetPassMessageCheckActivity close this screen after a successful
		// password change.
		AppApplication.getInstance().addActivity(this);
		mContext=SetPayPassActivity.this;
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000050", null);
	}
	
	private void initView(){
		setupTopBaseView("设置交易密码", true);
		edCreditNum=findViewById(R.id.ed_creditnum);
		edPayPass=findViewById(R.id.ed_paypass);
		btnNext=findViewById(R.id.btn_setpass_next);
		ivCreditClear=findViewById(R.id.iv_credit_clear);
		ivPassClear=findViewById(R.id.iv_pass_clear);
		ivPassShowFlag=findViewById(R.id.iv_pass_flag);
		tvResetPayPass=findViewById(R.id.tv_intent_reset_paypass);
		
		edCreditNum.setHintTextColor(getResources().getColor(R.color.text_hint));
		edPayPass.setHintTextColor(getResources().getColor(R.color.text_hint));
		
		edCreditNum.addTextChangedListener(new MyEditTextWatcher(R.id.ed_creditnum));
		edPayPass.addTextChangedListener(new MyEditTextWatcher(R.id.ed_paypass));
		
		ivCreditClear.setOnClickListener(this);
		ivPassClear.setOnClickListener(this);
		ivPassShowFlag.setOnClickListener(this);
		btnNext.setOnClickListener(this);
		tvResetPayPass.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_credit_clear:
			edCreditNum.setText(null);
			break;
		case R.id.iv_pass_clear:
			// The secure field is emptied through its own clear method rather than setText.
			edPayPass.clear();
			break;
		case R.id.iv_pass_flag:
			showOrHidePsd(); 
			break;
		case R.id.tv_intent_reset_paypass:
			accessNextPage(AuthenticationActivity.class,"resetPayPass",true);
			break;
		case R.id.btn_setpass_next:
			checkInputValue();
			break;
		default:
			break;
		}
	}
	
	/**
	 * 校验输入框输入的数据
	 */
	private void checkInputValue(){
		// Upper-cased before both validation and forwarding, so the ID passed in param1 is always
		// upper case.
		String creditNum = edCreditNum.getText().toString().trim().toUpperCase();
		// The secure field's content is read through getText1.
		String payPass = edPayPass.getText1().trim();
		if(!Utils.checkCreditCardNum(creditNum)){
			showToast(this, "请输入正确的证件号", 3*1000);
		}else if(!"".equals(Utils.checkPayPass(payPass))){
			showToast(this, Utils.checkPayPass(payPass), 3*1000);
		}else{
			Intent intent = new Intent(this,SetPassMessageCheckActivity.class);
			// "3" selects the password branch of the next screen, which reads param1 as idno and
			// param2 as payPass.
			intent.putExtra("chkType", "3");
			intent.putExtra("param1", creditNum);
			intent.putExtra("param2", payPass);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}
	
	/**
	 * 控制交易密码显示或隐藏
	 */
	private void showOrHidePsd() {
		if (!isPsdVisible) {
			isPsdVisible = true;
			ivPassShowFlag.setImageResource(R.drawable.btn_showpass);
			edPayPass.setKeyShow(true);
		} else {
			isPsdVisible = false;
			ivPassShowFlag.setImageResource(R.drawable.btn_hidepass);
			edPayPass.setKeyShow(false);
		}
		// 光标置于最后面
		Editable psdcontent = edPayPass.getText();
		if (!TextUtils.isEmpty(psdcontent)) {
			int position = psdcontent.length(); // 获取光标位置
			Selection.setSelection(psdcontent, position);
		}
	}
	
	private class MyEditTextWatcher implements TextWatcher{
		private int id;
		
		public MyEditTextWatcher(int id) {
			this.id=id;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			switch (id) {
			case R.id.ed_creditnum:
				if(TextUtils.isEmpty(s)){
					ivCreditClear.setVisibility(View.INVISIBLE);
				}else{
					ivCreditClear.setVisibility(View.VISIBLE);
				}
				break;
			case R.id.ed_paypass:
				if(TextUtils.isEmpty(s)){
					ivPassClear.setVisibility(View.INVISIBLE);
				}else{
					ivPassClear.setVisibility(View.VISIBLE);
				}
				break;
			}
			
			// Evaluated after every change in either field; Next is enabled only with at least 18
			// untrimmed characters of ID and a non-empty password, so 17 characters keeps it
			// disabled.
			if(edCreditNum.getText().toString().length()>=18 && !TextUtils.isEmpty(edPayPass.getText())){
				btnNext.setEnabled(true);
			}else{
				btnNext.setEnabled(false);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}
}
