/*
 * Second step of user verification: collects the payout bank, card number, province and city, and
 * a photo of the card. It posts these together with the shop name and the two photo paths passed
 * in from the previous step. The bank comes from a popup list, province and city come back from
 * SelectProvinceActivity through onActivityResult, and the photo arrives through a static callback
 * registered on CardPhotoActivity. checkInputValue gates the submit, and saveUserCheckedInfo sends
 * a multipart post. The SAVEUSER_CHECKEDINFO result is handled in onExchange, and COMMON_FLAG
 * messages to myHandler end the wait with a toast.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.BankListPPW;
import com.selrelia.android.supay.view.PhotoDetailPPW;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用户审核第二步：绑定取现银行卡，提交审核资料
 */
public class BangEnashmentBankCardActivity extends BaseActivity {
	// 选择省市的请求码
	private final int REQUEST_PRO_CITY = 1;

	private View titleView;
	private TextView tvBankText, tvProCity;
	private EditText edBankCardNum;
	private ImageView ivBankCardNumClear, ivPhotoPic;
	private View flPhoto, flPhotoAgain;

	// 上一步传入：店铺名、身份证照片、本人照片
	private String shopName, creditPath, yourselfPath;
	/**
	 * bankName is handed to the bank popup as the current choice; bankId stays null until a bank
	 * is picked, which checkInputValue treats as no bank chosen.
	 */
	private String bankName = "", bankId;
	/**
	 * All four stay null until SelectProvinceActivity returns; only the two codes are checked and
	 * sent, the names are only displayed.
	 */
	private String proName, proCode, cityName, cityCode;
	// 银行卡照片
	private File cardFile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_aduituser_bangencard);

		// creditPath and yourselfPath must name existing files by the time of submit, or
		// saveUserCheckedInfo stops with a toast.
		shopName = getIntent().getStringExtra("param1");
		creditPath = getIntent().getStringExtra("param2");
		yourselfPath = getIntent().getStringExtra("param3");
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000016", null);
	}

	private void initView() {
		setupTopBaseView("绑定取现银行卡", true);

		titleView = findViewById(R.id.title_bangcard);
		tvBankText = findViewById(R.id.tv_bank_text);
		edBankCardNum = findViewById(R.id.ed_bankcard_num);
		ivBankCardNumClear = findViewById(R.id.iv_bankcardnum_clear);
		tvProCity = findViewById(R.id.tv_pro_city);
		flPhoto = findViewById(R.id.fl_photo);
		flPhotoAgain = findViewById(R.id.fl_photo_again);
		ivPhotoPic = findViewById(R.id.iv_photo_pic);

		((TextView) findViewById(R.id.tv_username)).setText(UserInfo.getInstance().getLegalName());

		// 卡号输入监听，控制clear按钮
		edBankCardNum.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// INVISIBLE rather than GONE keeps the icon's space, so the input field does not
				// change width as text comes and goes.
				ivBankCardNumClear.setVisibility(TextUtils.isEmpty(s) ? View.INVISIBLE : View.VISIBLE);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		findViewById(R.id.lin_bank).setOnClickListener(this);
		findViewById(R.id.lin_procity).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		ivBankCardNumClear.setOnClickListener(this);
		flPhoto.setOnClickListener(this);
		flPhotoAgain.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.lin_bank:
			showBankList();
			break;
		case R.id.iv_bankcardnum_clear:
			// Clearing fires the TextWatcher above, which hides the clear icon again.
			edBankCardNum.setText(null);
			break;
		case R.id.lin_procity:
			startActivityForResult(new Intent(this, SelectProvinceActivity.class), REQUEST_PRO_CITY);
			break;
		case R.id.fl_photo:
			takeCardPhoto();
			break;
		case R.id.fl_photo_again:
			// 查看已拍照片，可重新拍摄
			View ppwView = LayoutInflater.from(this).inflate(R.layout.view_encash_ppw, null);
			// Decodes the stored card photo for the preview; taking a new photo from the popup
			// runs takeCardPhoto again, which replaces cardFile.
			PhotoDetailPPW photoPPW = new PhotoDetailPPW(ppwView, BitmapFactory.decodeFile(cardFile.getAbsolutePath()));
			photoPPW.setOnTakeListener(new PhotoDetailPPW.OnTakeListener() {
				@Override
				public void onTakePhoto() {
					takeCardPhoto();
				}
			});
			photoPPW.showAtLocation(titleView, Gravity.CENTER, 0, 0);
			break;
		case R.id.btn_next:
			checkInputValue();
			break;
		}
	}

	// 银行列表
	private void showBankList() {
		List<Map<String, String>> bankList = UserInfo.getInstance().getBankList();
		View ppwView = LayoutInflater.from(this).inflate(R.layout.ppw_bank_list, null);
		// Passing the current bankName lets the popup know what is already selected.
		BankListPPW bankPPW = new BankListPPW(ppwView, this, bankName, bankList);
		bankPPW.setOnBankSelectListener(new BankListPPW.OnBankSelectListener() {
			@Override
			public void onBankSelect(String str, String id) {
				// Both name and id are kept: the id is what checkInputValue requires, and both go
				// into the request.
				bankName = str;
				bankId = id;
				tvBankText.setText(str);
				tvBankText.setTextColor(getResources().getColor(R.color.text_black));
			}
		});
		bankPPW.showAtLocation(titleView, Gravity.BOTTOM, 0, 0);
	}

	// 拍摄银行卡照片，照片由 CardPhotoActivity 回调
	private void takeCardPhoto() {
		// The callback is set statically before the activity starts, because startActivity returns
		// no result data. setImage keeps the file, shows the preview and swaps the take-photo
		// frame for the view-again frame.
		CardPhotoActivity.setInterface(new CardPhotoActivity.IEncashCard() {
			@Override
			public void setImage(File file) {
				cardFile = file;
				LogUtils.print("BangEnashmentBankCard", file.getAbsolutePath() + " " + file.length() / 1024 + "kb");
				ivPhotoPic.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
				flPhoto.setVisibility(View.GONE);
				flPhotoAgain.setVisibility(View.VISIBLE);
			}
		});
		startActivity(new Intent(this, CardPhotoActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 选择省市返回
		if (requestCode == REQUEST_PRO_CITY && resultCode == 1 && data != null) {
			proName = data.getStringExtra("param1");
			proCode = data.getStringExtra("param2");
			cityName = data.getStringExtra("param3");
			cityCode = data.getStringExtra("param4");
			tvProCity.setText(proName + " " + cityName);
			tvProCity.setTextColor(getResources().getColor(R.color.text_black));
		}
	}

	// 检查输入值
	private void checkInputValue() {
		// Checks run in a fixed order (bank, card number, province and city, photo) and only the
		// first failure is shown. Any non-empty text from Utils.checkBankCard is shown as the card
		// error.
		String cardResult = Utils.checkBankCard(getCardNum());
		if (TextUtils.isEmpty(bankId)) {
			showToast(this, "请选择开户银行", 2000);
		} else if (!TextUtils.isEmpty(cardResult)) {
			showToast(this, cardResult, 2000);
		} else if (TextUtils.isEmpty(proCode) || TextUtils.isEmpty(cityCode)) {
			showToast(this, "请选择开户省市", 2000);
		} else if (cardFile == null) {
			showToast(this, "请拍摄银行卡照片", 2000);
		} else {
			saveUserCheckedInfo();
		}
	}

	private String getCardNum() {
		// Strips spaces anywhere in the number, so "1234 5678" becomes "12345678" for both
		// checking and sending.
		return edBankCardNum.getText().toString().trim().replace(" ", "");
	}

	/**
	 * 提交审核资料（含三张照片）
	 */
	private void saveUserCheckedInfo() {
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this, "网络无法连接", 2000);
			return;
		}
		String memberId = UserInfo.getInstance().getMemberId();
		String cardId = getCardNum();
		// checkValue hashes memberId, shopName, bankId, cardId, proCode and cityCode in exactly
		// this order plus a fixed suffix, then lowercases the result; reordering or changing any
		// part changes the value sent.
		MD5Hash md5 = new MD5Hash();
		String[][] array = new String[][] { { "memberId", memberId }, { "merchName", shopName },
				{ "bankId", bankId }, { "bankName", bankName }, { "cardId", cardId },
				{ "proCode", proCode }, { "cityCode", cityCode },
				{ "shareSessionId", HttpHelper.getInstance().getSession() },
				{ "tokenId", HttpHelper.getInstance().getTokenId() },
				{ "checkValue", md5.getMD5ofStr(memberId + shopName + bankId + cardId + proCode + cityCode
						+ "SELRELIA", true).toLowerCase() } };
		RequestParams params = new RequestParams();
		params.put("jsonStr", getHttpString(array));
		// RequestParams.put with a File throws FileNotFoundException for a missing file; returning
		// here happens before the progress dialog is shown, so nothing is sent.
		try {
			params.put("creditPhoto", new File(creditPath));
			params.put("yourselfPhoto", new File(yourselfPath));
			params.put("cardPhoto", cardFile);
		} catch (FileNotFoundException e) {
			LogUtils.print("BangEnashmentBankCard", e.toString());
			showToast(this, "照片不存在，请重新拍摄", 2000);
			return;
		}
		dialogRemind("正在提交请求，请稍候。", false);
		HttpHelper.httptag = 1;
		sendAsyncHttpRequestPayUrl(NetworkManager.saveUserCheckedInfo, params, "post", myHandler,
				NetworkNumber.SAVEUSER_CHECKEDINFO, 20000);
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		super.onExchange(jsonData);
		dialogDismiss();
		switch (netNumber) {
		case NetworkNumber.SAVEUSER_CHECKEDINFO:
			// On success, saves the shop name locally, broadcasts to the user information
			// receiver, closes every registered UserAduitActivity (the first step) and moves on to
			// the result page.
			UserInfo.getInstance().setMerchName(shopName);
			Utils.sendBroadCas(this, new Intent(), "com.selrelia.android.supay.activity.receive.UserInfomationActivity");
			// 审核资料已提交，关闭第一步，进入审核状态页
			AppApplication.getInstance().finishActivity(UserAduitActivity.class);
			accessNextPage(UserAduitResultActivity.class, true);
			break;
		}
	}

	// 处理返回结果
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetworkNumber.COMMON_FLAG:
				dialogDismiss();
				showToast(_activity, (String) msg.obj, 2000);
				break;
			}
		}
	};
}
