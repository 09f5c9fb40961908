/*
 * Collects a collection amount, a business type and optional payer details, then opens
 * TradeMethodActivity. onCreate requests the business-type list asynchronously; onExchange
 * receives the reply, stores the list, picks the entry flagged isDefault (or else the first) and
 * writes its code into the shared SwipeCardParams singleton. Request errors come back through
 * myHandler and are shown as a toast. showTypeSelect lets the user pick another type, which
 * updates selectedTypeIndex and SwipeCardParams. nextOnclick validates and formats the amount,
 * then stores the amount, payer name and ID in SwipeCardParams and the description in
 * TradeResultInfo before starting the next screen.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TradeResultInfo;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @ClassName: TradeAmountInputActivity
 * @Description: 交易金额输入界面
 */
public class TradeAmountInputActivity extends BaseActivity implements View.OnClickListener {

	// 商户名称
	private TextView clientName;
	// 金额
	private EditText amountEdittext;
	// 下一步按钮
	private Button nextBt;
	// 类型下拉
	private TextView type;
	private RelativeLayout typeRel;
	// 删除金额图标
	private ImageView trade_amountinput_amountdelete;
	/**
	 * Re-parsed from the amount field each time Next is tapped.
	 */
	private BigDecimal amt;
	/**
	 * Null until the type-list response is handled; while it is null, showTypeSelect does nothing.
	 */
	private List<Map<String, String>> TradeTypeList;
	private Context mContext;
	private boolean isamountYes;
	private TextView tvTip11;
	private TextView tvTip12;
	private TextView tvTip2;
	private TextView tvTip3;
	private EditText trade_amountinput_pay_user_id_Edittext;
	private EditText trade_amountinput_pay_user_name_Edittext;

	// TopView
	private ImageView ivBack;
	private TextView ivTitle;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppApplication.getInstance().addActivity(this);
		this.setContentView(R.layout.activity_trade_amountinput);
		mContext = this;
		// 请求业务类型，处理
		getTancTypeListRequest();
		initview();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("1000005", null);
	}

	private void initview() {
		ivBack = findViewById(R.id.iv_back);
		ivTitle = findViewById(R.id.tv_title);
		clientName = findViewById(R.id.trade_amountin_clientname);
		amountEdittext = findViewById(R.id.trade_amountinput_amountEditext);
		trade_amountinput_pay_user_name_Edittext = findViewById(R.id.trade_amountinput_pay_user_name_Edittext);
		trade_amountinput_pay_user_id_Edittext = findViewById(R.id.trade_amountinput_pay_user_id_Edittext);
		type = findViewById(R.id.trade_amountinput_type);
		type.setHintTextColor(getResources().getColor(R.color.text_hint));
		nextBt = this.findViewById(R.id.trade_amountinput_next);
		typeRel = this.findViewById(R.id.trade_amountinput_typeRel);
		trade_amountinput_amountdelete = this.findViewById(R.id.trade_amountinput_amountdelete);
		
		ivTitle.setText(getResources().getString(R.string.trade_amountin_title));
		clientName.setText(UserInfo.getInstance().getMerchName() == null ? "" : UserInfo.getInstance().getMerchName());
		ivBack.setOnClickListener(this);
		nextBt.setOnClickListener(this);
		typeRel.setOnClickListener(this);
		trade_amountinput_amountdelete.setOnClickListener(this);

		// 金额改变监听
		amountEdittext.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Next is enabled only when the field has text; whether that text is a valid
				// number is checked later in nextOnclick.
				if (TextUtils.isEmpty(s)) {
					nextBt.setEnabled(false);
					trade_amountinput_amountdelete.setVisibility(View.GONE);
				} else {
					nextBt.setEnabled(true);
					trade_amountinput_amountdelete.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		tvTip11 = findViewById(R.id.tv_trade_tip11);
		tvTip12 = findViewById(R.id.tv_trade_tip12);
		tvTip2 = findViewById(R.id.tv_trade_tip2);
		tvTip3 = findViewById(R.id.tv_trade_tip3);
		tvTip11.setText(Html.fromHtml(getString(R.string.trade_tip11)));
		tvTip12.setText(Html.fromHtml(getString(R.string.trade_tip12)));
		tvTip2.setText(Html.fromHtml(getString(R.string.trade_tip2)));
		tvTip3.setText(Html.fromHtml(getString(R.string.trade_tip3)));
	}

	private void nextOnclick() {
		try {
			String userName = trade_amountinput_pay_user_name_Edittext.getText().toString();
			String userId = trade_amountinput_pay_user_id_Edittext.getText().toString();
			// The "0.00" pattern uses DecimalFormat's default half-even rounding: "12.5" becomes
			// "12.50" and "12.345" becomes "12.34".
			DecimalFormat df = new DecimalFormat("0.00");
			// Empty or non-numeric text throws here, which the catch turns into the "amount format
			// error" toast.
			amt = new BigDecimal(amountEdittext.getText().toString());
			if (amt.compareTo(BigDecimal.ZERO) <= 0) {
				showToast(this, "请输入大于0的金额", 3000);
			} else if (amt.compareTo(BigDecimal.valueOf(200000)) > 0) {
				showDialogOK(this, "收款金额不能大于20万", "提示", 0, "确定");
			} else {
				String myAmt = df.format(amt);
				Intent intent = new Intent();
				// The amount is stored before the ID check, so it stays in SwipeCardParams even
				// when the ID is rejected below.
				SwipeCardParams.getInstance().setTradeAmount(myAmt);
				// The payer ID is optional: an empty ID passes, a non-empty one must satisfy
				// Utils.checkCreditCardNum, and the name is never checked here.
				if (TextUtils.isEmpty(userId) || Utils.checkCreditCardNum(userId)){
					SwipeCardParams.getInstance().setTradeAmountPayUserName(userName);
					SwipeCardParams.getInstance().setTradeAmountPayUserID(userId);
					intent.setClass(TradeAmountInputActivity.this, TradeMethodActivity.class);
					intent.putExtra("tradeDesc", type.getText().toString().trim());
					TradeResultInfo.getInstance().setTradeDesc(type.getText().toString().trim());
					intent.putExtra("tradeType", "上门收款");
					startActivity(intent);
				} else {
					showToast("请输入正确的身份证号");
				}
			}
		} catch (Exception e) {
			showToast(this, "金额格式错误", 3000);
		}
	}
	
	/**
	 * 检查付款商户的姓名和身份证号
	 */
	private boolean checkPayUserInfo(String userName, String userId){
		Boolean flag = false;
		if (TextUtils.isEmpty(userName)) {
			showToast("请输入付款商户的姓名");
		}else if (TextUtils.isEmpty(userId)) {
			showToast("请输入身份证号");
		}else if (Utils.checkCreditCardNum(userId)) {
			SwipeCardParams.getInstance().setTradeAmountPayUserName(userName);
			SwipeCardParams.getInstance().setTradeAmountPayUserID(userId);
			flag = true;
		} else {
			showToast("请输入正确的身份证号");
		}
		return flag;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.trade_amountinput_amountdelete:
			amountEdittext.setText("");
			break;
		case R.id.trade_amountinput_typeRel:
			// 类型选择dialog
			showTypeSelect();
			break;
		case R.id.trade_amountinput_next:
			nextOnclick();
			break;
		case R.id.iv_back:
			finish();
			break;

		default:
			break;
		}
	}

	// 当前选中的业务类型下标
	private int selectedTypeIndex = 0;

	/**
	 * @Description: 显示业务类型列表
	 */
	private void showTypeSelect() {
		// Null means the type-list reply has not arrived or was not handled.
		if (TradeTypeList == null) {// 业务类型列表未返回或请求失败
			return;
		}
		String[] typearray = new String[TradeTypeList.size()];
		for (int i = 0; i < TradeTypeList.size(); i++) {
			// Dialog positions line up with list indexes, so the which value in the click handler
			// indexes TradeTypeList directly.
			typearray[i] = TradeTypeList.get(i).get("busiFeeDesc");
		}

		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(this);
		builder.setTitle("请选择业务类型");
		// The dialog opens with the current selection checked; a tap closes it and updates the
		// index, the label, and both the type name and the type code in SwipeCardParams.
		builder.setSingleChoiceItems(typearray, selectedTypeIndex, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				selectedTypeIndex = which;
				type.setText(TradeTypeList.get(which).get("busiFeeDesc"));
				SwipeCardParams.getInstance().setBusinessTypeName(TradeTypeList.get(which).get("busiFeeDesc"));
				SwipeCardParams.getInstance().setBusinessType(TradeTypeList.get(which).get("busiFeeType"));
			}
		});

		// The dialog is created and shown on the UI thread.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Dialog dialog = builder.create();
				dialog.setCancelable(true);
				dialog.setCanceledOnTouchOutside(true);
				dialog.show();
			}
		});
	}

	/**
	 * @Description: 请求业务类型列表
	 */
	private void getTancTypeListRequest() {
		if (!NetworkHelper.isNetworkConnect(_activity)) {
			showToast(TradeAmountInputActivity.this, getString(R.string.err_unconnect), 2000);
		}
		HttpHelper.httptag = 1;
		dialogRemind("请稍候。", false);
		MD5Hash md5 = new MD5Hash();
		// 请求参数
		String[][] array = new String[][] { { "memberId", UserInfo.getInstance().getMemberId() }, { "shareSessionId", HttpHelper.getInstance().getSession() },
				{ "tokenId", HttpHelper.getInstance().getTokenId() }, { "checkValue", md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "CHECK_VALUE_SALT_PLACEHOLDER") } };
		// The pairs are turned into the request string by getHttpString; checkValue is the MD5 of
		// memberId followed by a fixed constant. The NetworkNumber.TANCTYPE_LIST tag is what
		// routes the reply to the matching case in onExchange.
		String reqStr = getHttpString(array);
		sendAsyncHttpRequest(NetworkManager.TRANTYPE_LIST, reqStr, "get", myHandler, NetworkNumber.TANCTYPE_LIST, 20000);
	}

	/**
	 * 异步请求获取返回的json
	 * 
	 * @see com.selrelia.android.supay.activity.BaseActivity#onExchange(java.util.HashMap)
	 */
	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		super.onExchange(jsonData);
		dialogDismiss();
		LogUtils.print("Test", _jsonData.toString());
		switch (netNumber) {
		// 业务类型列表响应
		case NetworkNumber.TANCTYPE_LIST:
			// Each entry keeps busiFeeType (the code), busiFeeDesc (the label) and isDefault.
			TradeTypeList = HttpHelper.jsonToList3Param(jsonData.get("busiFeeTypeList"), "busiFeeType", "busiFeeDesc", "isDefault");
			String[] typearray = new String[TradeTypeList.size()];
			boolean isDeafult = false;
			// The loop never breaks, so if several entries are flagged, the last one wins: flags
			// 0, 1, 1 select index 2. This path sets only the type code, never the type name.
			for (int i = 0; i < TradeTypeList.size(); i++) {
				typearray[i] = TradeTypeList.get(i).get("busiFeeDesc");
				if ("1".equals(TradeTypeList.get(i).get("isDefault"))) {
					selectedTypeIndex = i;
					isDeafult = true;
					SwipeCardParams.getInstance().setBusinessType(TradeTypeList.get(i).get("busiFeeType"));
					type.setText(TradeTypeList.get(i).get("busiFeeDesc"));
				}
			}
			// With no flagged entry, the first entry is used for the code and label, but
			// selectedTypeIndex keeps its current value.
			if (!isDeafult) {
				SwipeCardParams.getInstance().setBusinessType(TradeTypeList.get(0).get("busiFeeType"));
				type.setText(TradeTypeList.get(0).get("busiFeeDesc"));
			}
			break;
		default:
			break;
		}
	}

	/**
	 * 发送handler更新UI
	 */
	private Handler myHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// For this message, msg.obj carries the error text to show.
			case NetworkNumber.COMMON_FLAG:
				dialogDismiss();
				showToast((Activity) mContext, (String) msg.obj, 2000);// 显示异步返回错误消息
				break;
			default:
				break;
			}
		}
	};
}
