/*
 * Entry screen of the trade-password flow: it registers with AppApplication so the SMS screen can
 * finish it by class after success, and it sends an event code on each resume. Its Next button
 * opens SetPayPassActivity.
 */
package com.selrelia.android.supay.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.utils.PostbeUtils;

/**
 *  
 * 设置交易密码
 * 
 */
public class SetPayPassBeforeActivity extends BaseActivity{
	private Button btnNext;
	public Context mContext;
	
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		setContentView(R.layout.activity_setpassword_before);
		// Without this registration, finishActivity in the SMS screen could not close this screen.
		AppApplication.getInstance().addActivity(this);
		mContext=SetPayPassBeforeActivity.this;
		initView();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000040", null);
	}
	
	private void initView(){
		setupTopBaseView("设置交易密码", true);
		btnNext=findViewById(R.id.btn_next);
		
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(mContext, SetPayPassActivity.class);
				if (intent != null) {
					startActivity(intent);
				}
			}
		});
		
		
	}
}
