/*
 * Shows the result of a balance enquiry, read entirely from extras on the Intent that started it.
 * The boolean "sucess" extra picks one of two layouts, and only the success layout is filled with
 * bank name, card type, spaced card number, balances and card state. Only the failure layout sets
 * up the base title bar. Both layouts share the confirm button, which just closes the screen.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class BalanceEnquiryResultActivity extends BaseActivity{
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent=getIntent();
		// The key is spelled "sucess" and must match the sender; a missing extra defaults to false
		// and shows the failure layout.
		if(intent.getBooleanExtra("sucess",false)){
			setContentView(R.layout.activity_balance_result0);			
			sucessSetting(intent);
		}else{
			setContentView(R.layout.activity_balance_result1);
			setupTopBaseView(_activity.getString(R.string.conve_inquire), true);
		}
		// Both layouts need a view with this id, or the next line throws.
		Button btn=findViewById(R.id.btn_balres_confirm);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		
	}
	
	private void sucessSetting(Intent intent) {
		TextView tvBankName=findViewById(R.id.tv_balres_bankName);
		tvBankName.setText(intent.getStringExtra("bankName"));
		TextView tvCardType=findViewById(R.id.tv_balres_cardType);
		tvCardType.setText(intent.getStringExtra("cardType"));
		TextView tvCardId=findViewById(R.id.tv_balres_cardid);
		// cardNumDivider adds a space after each full group of four characters, so "6222021234567"
		// shows as "6222 0212 3456 7". A missing cardId would throw here.
		tvCardId.setText(cardNumDivider(intent.getStringExtra("cardId")));
		TextView tvCurAmt=findViewById(R.id.tv_balres_bal);
		tvCurAmt.setText(intent.getStringExtra("curtBal"));
		TextView tvAviBal=findViewById(R.id.tv_balres_avibal);
		tvAviBal.setText(intent.getStringExtra("avbBal"));
		TextView tvState=findViewById(R.id.tv_balres_state);
		tvState.setText(intent.getStringExtra("cardStat"));
	}

}
