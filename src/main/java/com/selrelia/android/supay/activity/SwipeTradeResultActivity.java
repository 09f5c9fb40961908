/*
 * Shows the result of a card-swipe trade. When created, it fills read-only fields once from the
 * SwipeCardParams, TradeResultInfo, SwipeCardResult and UserInfo singletons and from the isSuccess
 * intent extra, so those must be populated before this screen starts. Leaving through the confirm
 * button or Back goes to UserAduitResultActivity when the trade type is 3. Any other type returns
 * to MainActivity and finishes this screen.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TradeResultInfo;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.SwipeCardResult;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 刷卡交易结果页面
 */
public class SwipeTradeResultActivity extends BaseActivity implements View.OnClickListener
{
	
	/**
	 * Hidden in initView, so the title bar shows no back arrow.
	 */
	private ImageView ivback;
	private TextView traderesult_type;
	// 交易金额
	private TextView swipecardresult_amount;
	// 客户名称
	private TextView swipecardresult_clientName;
	// 交易流水号
	private TextView swipecardresult_serialNum;
	// 银行卡归属行
	private TextView swipecardresult_bankName;
	// 银行卡类型
	private TextView swipecardresult_cardType;
	// 银行卡卡号
	private TextView swipecardresult_cardNum;
	// 交易结果
	private TextView swipecardresult_tradeResult;
	// 交易时间
	private TextView swipecardresult_tradeTime;
	// 交易描述
	private TextView swipecardresult_tradeDesc;
	// 批次号
	private TextView swipecardresult_batchNum;
	// 检索参考号
	private TextView swipecardresult_checkhNum;
	// 授权号
	private TextView swipecardresult_anthorizeNum;
	// 参考号
	private TextView swipecardresult_refrenceNum;
	// 确定
	private Button swipecardtraderesult_ensureBt;
	private TextView tv_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Registers this screen with the application's activity list.
		AppApplication.getInstance().addActivity(this);
		setContentView(R.layout.swipecard_trade_result);
		initView();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Sends this screen's event code on every resume.
		PostbeUtils.sendPostbe("9000038", null);
	};
	
	private void initView()
	{
		
		ivback                                          =findViewById(R.id.iv_back);
		tv_title                                        =findViewById(R.id.tv_title);
		traderesult_type					      =findViewById(R.id.traderesult_type);
		swipecardresult_amount                       	=findViewById(R.id.swipecardresult_amount);
		swipecardresult_clientName                      =findViewById(R.id.swipecardresult_clientName);
		swipecardresult_serialNum                    	=findViewById(R.id.swipecardresult_serialNum);
		swipecardresult_bankName                        =findViewById(R.id.swipecardresult_bankName);
		swipecardresult_cardType                        =findViewById(R.id.swipecardresult_cardType);
		swipecardresult_cardNum                         =findViewById(R.id.swipecardresult_cardNum);
		swipecardresult_tradeResult		              =findViewById(R.id.swipecardresult_tradeResult);
		swipecardresult_tradeTime                       =findViewById(R.id.swipecardresult_tradeTime);
		swipecardresult_tradeDesc                       =findViewById(R.id.swipecardresult_tradeDesc);
		swipecardresult_batchNum                        =findViewById(R.id.swipecardresult_batchNum);
		swipecardresult_checkhNum                      	=findViewById(R.id.swipecardresult_checkhNum);
		swipecardresult_anthorizeNum                   	=findViewById(R.id.swipecardresult_anthorizeNum);
		swipecardresult_refrenceNum		                   =findViewById(R.id.swipecardresult_refrenceNum);
		
		swipecardtraderesult_ensureBt                   =findViewById(R.id.swipecardtraderesult_ensureBt);
		swipecardtraderesult_ensureBt.setOnClickListener(this);
		
		// The stored trade amount string is parsed to a double and then formatted by
		// Utils.formatNum.
		swipecardresult_amount.setText(Utils.formatNum(Double.valueOf(SwipeCardParams.getInstance().getTradeAmount())));
		swipecardresult_clientName.setText(UserInfo.getInstance().getMerchName());
		swipecardresult_serialNum.setText(TradeResultInfo.getInstance().getOrdId());
		swipecardresult_bankName						  .setText(TradeResultInfo .getInstance().getBankName());
		swipecardresult_cardType				            .setText(getCardType(TradeResultInfo.getInstance().getCarType()));
		// The card number is shown masked by Utils.centerHideBankCard.
		swipecardresult_cardNum				                .setText(Utils.centerHideBankCard(SwipeCardResult.getInstance().getPayCardId()));
		swipecardresult_tradeResult.setText(getPayState());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date d;
		try
		{
			// The date and time parts are joined and parsed as yyyyMMddHHmmss. An 8-digit date
			// plus a 6-digit time becomes yyyy-MM-dd HH:mm:ss. A null part becomes the text "null"
			// and fails the parse.
			d = sdf.parse(TradeResultInfo.getInstance().getTransDate()+TradeResultInfo.getInstance().getTransTime());
			
			swipecardresult_tradeTime.setText(sdf2.format(d));
		} catch (Exception e)
		{
			// Any parse failure leaves the time field blank instead of showing the raw value.
			swipecardresult_tradeTime.setText("");
		}
		
		swipecardresult_tradeDesc.setText(TradeResultInfo.getInstance().getTradeDesc());
		swipecardresult_batchNum.setText(TradeResultInfo.getInstance().getBatchId());
		swipecardresult_anthorizeNum.setText(TradeResultInfo.getInstance().getAuthCode());
		swipecardresult_refrenceNum.setText(TradeResultInfo.getInstance().getRefNo());
		ivback.setVisibility(View.GONE);
		tv_title.setText(getResources().getString(R.string.swipecardtraderesult_title));
	}
	
	private String getPayState()
	{
		// A missing extra counts as false, so the screen then reports failure.
		boolean isSuccess = getIntent().getBooleanExtra("isSuccess", false);
		String payState;
		if (isSuccess)
		{
			// Sets the text color as a side effect, so the green or red always matches the
			// returned text.
			swipecardresult_tradeResult.setTextColor(Color.GREEN);
			payState = "交易成功";
		} else
		{
			swipecardresult_tradeResult.setTextColor(Color.RED);
			payState = "交易失败";
		}
		return payState;
	}
	
	public void myFinish()
	{
		Intent main = new Intent(this, MainActivity.class);
		// CLEAR_TOP with SINGLE_TOP finishes the activities above MainActivity and hands the
		// intent to the existing instance instead of creating a new one.
		main.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(main);
		// Finishing here keeps this result screen from staying in the back stack.
		finish();
	}
	
	/** C:信用卡  D:借记卡  其他返回空串 */
	private String getCardType(String cardTypeCode)
	{
		String cardTypeName="";
		if(cardTypeCode!=null)
		{
			if ("C".equals(cardTypeCode))
			{
				cardTypeName = "信用卡";
			}else if ("D".equals(cardTypeCode))
			{
				cardTypeName = "借记卡";
			}
		}
		return cardTypeName;
	}
	
	@Override
	public void onClick(View v)
	{
		Intent nextIntent = null;
		
		switch (v.getId())
		{
			case R.id.swipecardtraderesult_ensureBt:
				HashMap<String,String> map = new HashMap<String, String>();
				// Reports the confirm tap with the order id under sys_seq_id.
				map.put("sys_seq_id", TradeResultInfo.getInstance().getOrdId());
				PostbeUtils.sendPostbe("9000039", map);
				
				// Trade type 3 opens the audit result screen without finishing this one; every
				// other type goes through myFinish.
				if (SwipeCardParams.getInstance().getSwipecardTradeType()==3) {
					nextIntent = new Intent(this, UserAduitResultActivity.class);
				}else {
					myFinish();
				}
				
				break;
		}
		
		if (nextIntent != null)
		{
			startActivity(nextIntent);
		}
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent nextIntent = null;
		
		// Uses the same routing as the confirm button, but without sending the confirm event.
		if (SwipeCardParams.getInstance().getSwipecardTradeType()==3) {
			nextIntent = new Intent(this, UserAduitResultActivity.class);
		}else {
			myFinish();
		}
		if (nextIntent != null)
		{
			startActivity(nextIntent);
		}
		
	}
}
