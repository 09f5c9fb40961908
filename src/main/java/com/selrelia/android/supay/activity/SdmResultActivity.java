/*
 * Shows the outcome of a card payment entirely from intent extras. onCreate copies each extra into
 * its TextView and formats only the amount, the card number and the time, and backToConve reports
 * the order id as an event before closing.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.selrelia.android.supay.utils.PostbeUtils;

import java.util.HashMap;

/** 
 * <p>说明：绑卡支付支付结果页面</p>
 * 
 */

public class SdmResultActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sdm_result);

		// 加载顶部标题栏公用布局
		setupTopBaseView("交易结果", false);
		
		Intent intent = getIntent();
		
		TextView tvTip = findViewById(R.id.tv_sdm_tip);
		tvTip.setText(intent.getStringExtra("payType"));

		TextView tvAmt = findViewById(R.id.tv_sdm_amt);
		// The amount is shown as passed, with the yuan sign appended; for example "100.00" becomes
		// "100.00元".
		tvAmt.setText(intent.getStringExtra("ordAmt") + "元");

		TextView tvMerName = findViewById(R.id.tv_sdm_mname);
		tvMerName.setText(intent.getStringExtra("merName"));
		
		TextView tvOrdId = findViewById(R.id.tv_sdm_sd);
		tvOrdId.setText(intent.getStringExtra("ordId"));
		
		TextView tvBank = findViewById(R.id.tv_sdm_bank);
		tvBank.setText(intent.getStringExtra("bankName"));
		
		TextView tvCardType = findViewById(R.id.tv_sdm_ctype);
		tvCardType.setText(intent.getStringExtra("cardType"));
		
		TextView tvCardId = findViewById(R.id.tv_sdm_cid);
		String id = intent.getStringExtra("payCardId");
		// Only the first six and last four characters are kept, so "6222021234567890" shows as
		// "622202****7890".
		tvCardId.setText(id.subSequence(0, 6) + "****" + id.substring(id.length() - 4, id.length()));
		
		TextView tvResult = findViewById(R.id.tv_sdm_result);
		String result = intent.getStringExtra("result");
		tvResult.setText(result);
		
		TextView tvTime = findViewById(R.id.tv_sdm_time);
		// Date and time are joined with a single space.
		tvTime.setText(intent.getStringExtra("transDate") + " " + intent.getStringExtra("transTime"));

		TextView tvDesc = findViewById(R.id.tv_sdm_desc);
		tvDesc.setText(intent.getStringExtra("desc"));

	}

	@Override
	protected void onResume() {
		super.onResume();

		// Reported on every resume.
		PostbeUtils.sendPostbe("9000038", null);

	}

	// 返回
	public void backToConve(View v) {
		
		// The event carries the order id under sys_seq_id, sent before the screen closes.
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("sys_seq_id", getIntent().getStringExtra("ordId"));

		PostbeUtils.sendPostbe("9000039", map);
		
		this.finish();

	}

}
