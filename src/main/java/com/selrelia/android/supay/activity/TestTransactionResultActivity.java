/*
 * Shows the outcome of a test card-swipe transaction, built only from the extras in the launching
 * Intent. initView reads those extras, formats the card type, masked card number and timestamp,
 * and then calls getPayState. getPayState chooses the colour, the result text and which detail
 * rows are visible, based on the response code. onResume sends two PostbeUtils events, and the
 * second one carries the map that initView read. Tapping the confirm button sends a further event;
 * after a failed test that has a sequence id, it also opens a dialog whose OK leads on to
 * BangMachineResultActivity.
 */
package com.selrelia.android.supay.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SerializableMap;
import com.selrelia.android.supay.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class TestTransactionResultActivity extends BaseActivity implements View.OnClickListener {
	private ImageView ivback;
	private TextView tv_title;
	private TextView traderesult_type;
	private TextView swipecardresult_amount;
	private TextView swipecardresult_bankName;
	private TextView swipecardresult_cardType;
	private TextView swipecardresult_cardNum;
	private TextView swipecardresult_tranType;
	private TextView swipecardresult_serialNum;
	private TextView swipecardresult_tradeDesc;
	private TextView swipecardresult_tradeResult;
	private TextView swipecardresult_tradeTime;
	private TextView swipecardresult_batchNum;
	private TextView swipecardresult_anthorizeNum;
	private TextView swipecardresult_refrenceNum;
	/**
	 * Filled from the "dateStr" extra in initView and sent in onResume, so it must be set before
	 * the first onResume; onCreate guarantees that order.
	 */
	private SerializableMap serializableMap;
	private Button swipecardtraderesult_ensureBt;
	/**
	 * Kept for onClick, which compares it to "000" without trimming, unlike getPayState.
	 */
	private String resCode;
	private LinearLayout linHide1,linHide2,linTranDes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test_trade_result);
		AppApplication.getInstance().addActivity(this);
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000038", null);
		PostbeUtils.sendPostbe("9000023", serializableMap.getMap());
	}

	private void initView() {
		setupTopBaseView(this.getResources().getString(R.string.swipecardtraderesult_title), false);
		serializableMap = (SerializableMap) getIntent().getExtras().get("dateStr");
		resCode = getIntent().getStringExtra("respCode");
		linHide1 = findViewById(R.id.lin_hide1);
		linHide2 = findViewById(R.id.lin_hide2);
		linTranDes = findViewById(R.id.lin_trandes);
		ivback = findViewById(R.id.iv_back);
		tv_title = findViewById(R.id.tv_title);
		
		traderesult_type = findViewById(R.id.swipecardresult_type);
		swipecardresult_amount = findViewById(R.id.swipecardresult_amount);
		String amount = getIntent().getStringExtra("transAmt");
		swipecardresult_amount.setText(amount);
		swipecardresult_serialNum = findViewById(R.id.swipecardresult_serialNum);
		String serialNum = getIntent().getStringExtra("sysSeqId");
		swipecardresult_serialNum.setText(serialNum);
		swipecardresult_bankName = findViewById(R.id.swipecardresult_bankName);
		String bankName = getIntent().getStringExtra("bankOfCard");
		swipecardresult_bankName.setText(bankName);
		swipecardresult_cardType = findViewById(R.id.swipecardresult_cardType);
		// Only "C" or "D", in either case, produce a label; anything else, including a missing
		// extra, shows an empty string.
		swipecardresult_cardType.setText(getCardType(getIntent().getStringExtra("cardType")));
		swipecardresult_cardNum = findViewById(R.id.swipecardresult_cardNum);
		String cardNum = getIntent().getStringExtra("transCardNo");
		swipecardresult_cardNum.setText(Utils.centerHideBankCard(cardNum));
		swipecardresult_tranType = findViewById(R.id.swipecardresult_trantype);
		String tranType = getIntent().getStringExtra("transType");
		// Only transType "1" gets a label; any other value leaves the view with whatever text the
		// layout gives it.
		if ("1".equals(tranType)) {
			swipecardresult_tranType.setText("刷卡支付");
		}
		swipecardresult_tradeDesc = findViewById(R.id.swipecardresult_tradeDesc);
		swipecardresult_tradeResult = findViewById(R.id.swipecardresult_tradeResult);
		// Must run after the result and description views above are looked up, because getPayState
		// writes to them and to the linHide rows.
		getPayState(getIntent().getStringExtra("respCode"));
		swipecardresult_tradeTime = findViewById(R.id.swipecardresult_tradeTime);
		
		// The extra is expected as a 14-digit compact timestamp and is shown with dashes, colons
		// and a space; a null or malformed value makes parse throw, and the field is cleared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
		SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Date d = sdf.parse(getIntent().getStringExtra("transTime"));
			swipecardresult_tradeTime.setText(sdf2.format(d));
		} catch (Exception e) {
			swipecardresult_tradeTime.setText("");
		}
		
		swipecardresult_batchNum = findViewById(R.id.swipecardresult_batchNum);
		String batchNo = getIntent().getStringExtra("batchNo");
		swipecardresult_batchNum.setText(batchNo);
		swipecardresult_anthorizeNum = findViewById(R.id.swipecardresult_anthorizeNum);
		String authNo = getIntent().getStringExtra("authNo");
		swipecardresult_anthorizeNum.setText(authNo);
		swipecardresult_refrenceNum = findViewById(R.id.swipecardresult_refrenceNum);
		String referNO = getIntent().getStringExtra("refNo");
		swipecardresult_refrenceNum.setText(referNO);
		swipecardtraderesult_ensureBt = findViewById(R.id.swipecardtraderesult_ensureBt);
		swipecardtraderesult_ensureBt.setOnClickListener(this);
		// With the back arrow hidden, the confirm button is the visible way off this screen.
		ivback.setVisibility(View.GONE);
	}

	/**
	 * The code is trimmed first, so " 000" counts as success here; a null code is not guarded. On
	 * success the text is green with a fixed description, both detail rows are shown and the
	 * description row is hidden; otherwise the text is red and the server's respDesc is shown.
	 */
	private void getPayState(String code) {
		if ("000".equals(code.trim())) {
			// 交易成功
			swipecardresult_tradeResult.setTextColor(Color.GREEN);
			swipecardresult_tradeResult.setText("交易成功");
			swipecardresult_tradeDesc.setText("报刊杂志代收");
			linHide1.setVisibility(View.VISIBLE);
			linHide2.setVisibility(View.VISIBLE);
			linTranDes.setVisibility(View.GONE);
		} else {
			// 支付失败
			swipecardresult_tradeResult.setTextColor(Color.RED);
			swipecardresult_tradeResult.setText("交易失败");
			swipecardresult_tradeDesc.setText(getIntent().getStringExtra("respDesc"));
			linHide1.setVisibility(View.GONE);
			linHide2.setVisibility(View.GONE);
		}
	}

	/**
	 * 获取卡类型
	 */
	private String getCardType(String cardTypeCode) {
		if (cardTypeCode != null) {
			if ("C".equalsIgnoreCase(cardTypeCode)) {
				return "信用卡";
			} else if ("D".equalsIgnoreCase(cardTypeCode)) {
				return "借记卡";
			}
		} else {
			return "";
		}
		return "";
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.swipecardtraderesult_ensureBt:// 确定
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("sys_seq_id", getIntent().getStringExtra("sysSeqId"));
			PostbeUtils.sendPostbe("9000039", map);
			// The dialog appears only when the test failed and a sequence id exists; a success, or
			// a failure without an id, only sends the event.
			if (!"000".equals(resCode) && !TextUtils.isEmpty(getIntent().getStringExtra("sysSeqId"))) {
				showDialogOK(_activity, "交易失败，需重新进行刷卡测试交易！", "提示", 0, "确定");
			}
			break;
		}
	}

	@Override
	public void dialogOK(int dialogIndex) {
		// Index 0 matches the index passed to showDialogOK in onClick; the test-transaction screen
		// is closed before moving on to the next page.
		if (dialogIndex == 0) {
			AppApplication.getInstance().finishActivity(TestTransactionActivity.class);
			accessNextPage(BangMachineResultActivity.class, true);
		}
	}
}
