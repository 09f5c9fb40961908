/*
 * Confirmation page after a card reader is bound. It registers itself with AppApplication so
 * finishActivity and exit can close it, and its one button goes on to TestTransactionActivity.
 */
package com.selrelia.android.supay.activity;

import android.os.Bundle;
import android.view.View;

import com.selrelia.android.supay.app.AppApplication;

/**
 * <p>说明：刷卡器绑定成功页面，进入测试交易</p>
 */
public class BangMachineResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bangding_success);
		AppApplication.getInstance().addActivity(this);
		setupTopBaseView("绑定成功", true);
		findViewById(R.id.btn_commit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accessNextPage(TestTransactionActivity.class, true);
			}
		});
	}

}
