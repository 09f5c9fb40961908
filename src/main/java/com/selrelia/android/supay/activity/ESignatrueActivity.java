/*
 * Captures a handwritten signature after a card has been read and submits it with the stored card
 * and order data as one of five transaction requests. The trade type in SwipeCardParams picks the
 * request. Each request builder signs its fields with a SHA-256 check value and sends an async
 * POST tagged with a NetworkNumber code. onExchange routes the reply on that code to a result
 * handler. On success the handler writes any returned ICC data back to the card reader through
 * update55 and opens a result screen; on failure it shows a dialog whose index tells dialogOK
 * which screens to close.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.TradeResultInfo;
import com.selrelia.android.supay.app.TransferCardtoCard;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.CreditRepayInfo;
import com.selrelia.android.supay.device.SimpleTransferListener;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.device.SwipeCardResult;
import com.selrelia.android.supay.device.itron.I21BluetoohTool;
import com.selrelia.android.supay.device.itron.KeyBoardBlueTool;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.FormatUtil;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SHA256;
import com.selrelia.android.supay.utils.SerializableMap;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.DrawBoard;
import com.selrelia.android.supay.view.SignatureView;
import com.itron.android.ftf.Util;
import com.newland.mtype.module.common.emv.SecondIssuanceRequest;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The activity implements DrawBoard.HavaDraw so a drawing callback can enable the confirm button,
 * and it handles its own button clicks; the confirm button only becomes usable once something has
 * been drawn.
 */
public class ESignatrueActivity extends BaseActivity implements DrawBoard.HavaDraw,
		View.OnClickListener {
	private Button esignatrueEnsureBt;
	private ImageView navBack;
	private TextView title;
	private TextView esignatrueClear;
	/**
	 * Signature surface; submit reads the image bytes from it, and the clear button wipes it.
	 */
	private SignatureView drawBoard;

	/**
	 * Receives messages from the async requests sent below; every message first dismisses the
	 * progress dialog, whatever its code.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler() {
		// Only COMMON_FLAG messages show anything: their payload, if present, becomes a toast.
		// Other codes just close the dialog.
		@Override
		public void handleMessage(Message msg) {
			dialogDismiss();
			switch (msg.what) {
			case NetworkNumber.COMMON_FLAG:
				if (msg.obj != null) {
					showToast(msg.obj.toString());
				}
				break;
			}
		}
	};

	/**
	 * Registers with the application's activity list, so finishActivity calls elsewhere can close
	 * this screen, then inflates the layout and wires the views.
	 */
	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		AppApplication.getInstance().addActivity(this);
		setContentView(R.layout.esignatrue);
		initView();
	}

	/**
	 * Runs on every return to the foreground, not just on first creation, so the event is sent
	 * once per resume.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000036", null);
	}

	/**
	 * Looks up the views and attaches listeners; this activity is the click listener for back,
	 * confirm and clear.
	 */
	private void initView() {
		esignatrueEnsureBt = findViewById(R.id.esignatrue_ensureBt);
		navBack = findViewById(R.id.iv_back);
		title = findViewById(R.id.tv_title);
		esignatrueClear = findViewById(R.id.esignatrueClear);
		title.setText(getResources().getString(R.string.esignatrue_title));

		drawBoard = findViewById(R.id.mSignature);
		drawBoard.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				// The board's own touch handling is called directly, and a true result enables
				// confirm; returning false leaves the event unconsumed by this listener.
				if (drawBoard.onTouchEvent(event)) {
					// 只要画了，就启用确定按钮
					esignatrueEnsureBt.setEnabled(true);
				}
				return false;
			}
		});

		navBack.setOnClickListener(this);
		esignatrueEnsureBt.setOnClickListener(this);
		esignatrueClear.setOnClickListener(this);
	}

	/**
	 * Callback from the drawing view that also enables confirm, so either path arms the button.
	 */
	@Override
	public void haveDraw() {
		esignatrueEnsureBt.setEnabled(true);
	}

	/**
	 * Handles a finished request. PAY, TEST_PAY and DO_TRANSFER go to helper methods; CREDIT_REPAY
	 * and SDM_SWIPE are handled inline.
	 */
	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		super.onExchange(jsonData, netNumber);
		dialogDismiss();
		// netNumber is the code the request was sent with, so these cases must stay in step with
		// the sendAsyncHttpRequest calls below. The progress dialog is dismissed before any branch
		// runs.
		switch (netNumber) {
		case NetworkNumber.PAY:
			dealWithPayResult();
			break;
		case NetworkNumber.TEST_PAY:
			dealWithTestPayResult();
			break;
		case NetworkNumber.CREDIT_REPAY:
			// An empty order id means no order was created. respCode is then checked on _jsonData,
			// and "103" and "098" show their mapped text from the user's response-code table.
			String creditOrdId = jsonData.get("ordId");
			if (TextUtils.isEmpty(creditOrdId)) {
				// Dialog index 1 makes dialogOK close the swipe screen and this one once the user
				// confirms.
				if ("103".equals(_jsonData.get("respCode"))) {
					showDialogOK(
							_activity,
							UserInfo.getInstance().getRespCodeMap()
									.get("103"), "提示", 1, "确定");
				} else if ("098".equals(_jsonData.get("respCode"))) {
					showDialogOK(
							_activity,
							UserInfo.getInstance().getRespCodeMap()
									.get("098"), "提示", 1, "确定");
				} else {
					showDialogOK(this, "交易失败，请稍后再试！", "提示", 1, "确定");
				}
			} else {
				Intent intent = new Intent(this, CreditResultActivity.class);
				intent.putExtra("ordId", creditOrdId);
				intent.putExtra("bankName", jsonData.get("issuingBank"));
				intent.putExtra("cardType", jsonData.get("cardType"));
				intent.putExtra("ordAmt", jsonData.get("ordAmt"));
				intent.putExtra("payCardId", jsonData.get("payCardId"));
				intent.putExtra("transDate",
						FormatUtil.DateDiv(jsonData.get("transDate")));
				intent.putExtra("transTime",
						FormatUtil.timeDiv(jsonData.get("transTime")));
				intent.putExtra("desc",
						"信用卡卡号:\n"
								+ cardNumDivider(jsonData
										.get("creditCardId"))
										+ "\n"
										+ jsonData.get("respDesc"));
				// The order id is present even for a declined trade, so "000" alone picks the
				// success label and every other code shows failure.
				if ("000".equals(jsonData.get("respCode"))) {
					intent.putExtra("result", "交易成功");
				} else {
					intent.putExtra("result", "交易失败");
				}
				// The swipe screen and the credit-refund screen are closed before the result
				// screen opens, so back does not lead into a finished flow.
				if (TradeSwipeCardActivity.instance != null) {
					TradeSwipeCardActivity.instance.finish();
				}
				AppApplication.getInstance().finishActivity(
						CreditRefundActivity.class);
				// Returned ICC data goes to the reader before this activity finishes.
				update55();
				startActivity(intent);
				finish();
			}
			break;
		case NetworkNumber.DO_TRANSFER:
			dealWithCard2CardResult();
			break;
		case NetworkNumber.SDM_SWIPE:
			// Water/electricity/gas payment reply; failure without an order id is handled exactly
			// as in the credit-repay case.
			String sdmOrdId = jsonData.get("ordId");
			if (TextUtils.isEmpty(sdmOrdId)) {
				if ("103".equals(_jsonData.get("respCode"))) {
					showDialogOK(
							_activity,
							UserInfo.getInstance().getRespCodeMap()
									.get("103"), "提示", 1, "确定");
				} else if ("098".equals(_jsonData.get("respCode"))) {
					showDialogOK(
							_activity,
							UserInfo.getInstance().getRespCodeMap()
									.get("098"), "提示", 1, "确定");
				} else {
					showDialogOK(this, "交易失败，请稍后再试！", "提示", 1, "确定");
				}
			} else {
				Intent intentSdm = new Intent(this, SdmResultActivity.class);
				// The bill data passed in by the caller under "sdmBundle" supplies the success
				// description and merchant name.
				Bundle sdmData = getIntent().getBundleExtra("sdmBundle");
				intentSdm.putExtra("ordId", sdmOrdId);
				// substring(1) drops the first character of the passed pay type, so "A1" becomes
				// "1"; a missing extra would throw here.
				intentSdm.putExtra("payType",
						getIntent().getStringExtra("payType").substring(1));
				intentSdm.putExtra("bankName", jsonData.get("bankName"));
				String cardType = "";
				// "D" maps to 借记卡 and "C" to 信用卡; any other value leaves the card type empty.
				if ("D".equals(jsonData.get("cardType"))) {
					cardType = "借记卡";
				} else if ("C".equals(jsonData.get("cardType"))) {
					cardType = "信用卡";
				}
				intentSdm.putExtra("cardType", cardType);
				intentSdm.putExtra("ordAmt", jsonData.get("ordAmt"));
				intentSdm.putExtra("payCardId", jsonData.get("payCardId"));
				intentSdm.putExtra("transDate",
						FormatUtil.DateDiv(jsonData.get("transDate")));
				intentSdm.putExtra("transTime",
						FormatUtil.timeDiv(jsonData.get("transTime")));
				// On success the description comes from the caller's bundle; on failure it comes
				// from the server's respDesc.
				if ("000".equals(jsonData.get("respCode"))) {
					intentSdm.putExtra("result", "收款成功，缴费处理中");
					intentSdm.putExtra("desc", sdmData.getString("desc"));
				} else {
					intentSdm.putExtra("result", "交易失败");
					intentSdm.putExtra("desc", jsonData.get("respDesc"));
				}
				intentSdm.putExtra("merName", sdmData.getString("merName"));
				if (TradeSwipeCardActivity.instance != null) {
					TradeSwipeCardActivity.instance.finish();
				}
				// Both the swipe screen and the finance web screen, if open, are closed before
				// moving on.
				if (FinanceWebActivity.instance != null) {
					FinanceWebActivity.instance.finish();
				}
				update55();
				startActivity(intentSdm);
				finish();
			}
			break;
		}
	}

	/**
	 * Index 0 finishes only this screen and skips the superclass handler; other indexes call the
	 * superclass first.
	 */
	@Override
	public void dialogOK(int dialogIndex) {
		if (dialogIndex == 0) {
			finish();
		} else {
			// Index 1 also closes the swipe screen, and index 2 closes both transfer screens.
			// Index 3 from dealWithPayResult matches no case, so only the superclass handling
			// runs.
			super.dialogOK(dialogIndex);
			switch (dialogIndex) {
			case 1:
				if (TradeSwipeCardActivity.instance != null) {
					TradeSwipeCardActivity.instance.finish();
				}
				finish();
				break;
			case 2:
				if (TransAccountNextActivity.instance != null) {
					TransAccountNextActivity.instance.finish();
				}
				if (TransAccountSwipeCardActivity.instance != null) {
					TransAccountSwipeCardActivity.instance.finish();
				}
				finish();
				break;
			}
		}
	}

	/**
	 * Card-to-card transfer reply. With no order id it shows a dialog with index 2; otherwise it
	 * writes ICC data and opens the transfer result screen without finishing this one.
	 */
	private void dealWithCard2CardResult() {
		getJsonValue(_jsonData, "iccData");
		String ordId = getJsonValue(_jsonData, "ordId");
		String respDesc = getJsonValue(_jsonData, "respDesc");
		if (TextUtils.isEmpty(ordId)) {
			if ("103".equals(_jsonData.get("respCode"))) {
				showDialogOK(
						_activity,
						UserInfo.getInstance().getRespCodeMap()
								.get("103"), "提示", 2, "确定");
			} else if ("098".equals(_jsonData.get("respCode"))) {
				showDialogOK(
						_activity,
						UserInfo.getInstance().getRespCodeMap()
								.get("098"), "提示", 2, "确定");
			} else {
				// Unlike the other handlers, a failure here shows the server's respDesc when one
				// is given, and falls back to the generic message only when it is empty.
				showDialogOK(this, TextUtils.isEmpty(respDesc) ? "交易失败，请稍后再试！" : respDesc,
						"提示", 2, "确定");
			}
		} else {
			// ICC data is written to the reader before the result screen starts, as in every
			// success path.
			update55();
			Intent intent = new Intent(this, TransAccountResultActivity.class) ;
			intent.putExtra("ordId", ordId) ;
			intent.putExtra("carType", getJsonValue(_jsonData, "carType")) ;
			// Date and time are trimmed and then joined, so blanks around either part do not end
			// up inside the combined string.
			intent.putExtra("dateTime", getJsonValue(_jsonData, "transDate").trim() + getJsonValue(_jsonData, "transTime").trim()) ;
			intent.putExtra("bankName", getJsonValue(_jsonData, "bankName")) ;
			intent.putExtra("payCardId", getJsonValue(_jsonData, "payCardId")) ;
			intent.putExtra("respDesc", getJsonValue(_jsonData, "respDesc")) ;
			if ("000".equals(_jsonData.get("respCode"))) {
				intent.putExtra("isSuccess", true) ;
			} else {
				intent.putExtra("isSuccess", false) ;
			}
			startActivity(intent) ;
		}
	}

	/**
	 * Ordinary swipe payment reply. On success it copies the order details into the
	 * TradeResultInfo singleton, which the result screen reads, rather than passing them as
	 * extras.
	 */
	private void dealWithPayResult() {
		getJsonValue(_jsonData, "iccData");
		String ordId = getJsonValue(_jsonData, "ordId");
		if (TextUtils.isEmpty(ordId)) {
			if ("103".equals(_jsonData.get("respCode"))) {
				showDialogOK(
						_activity,
						UserInfo.getInstance().getRespCodeMap()
								.get("103"), "提示", 3, "确定");
			} else if ("098".equals(_jsonData.get("respCode"))) {
				showDialogOK(
						_activity,
						UserInfo.getInstance().getRespCodeMap()
								.get("098"), "提示", 3, "确定");
			} else {
				// Dialog index 3 has no case in dialogOK, so confirming leaves this screen open.
				showDialogOK(this, "交易失败，请稍后再试！", "提示", 3, "确定");
			}
		} else {
			// The order fields below overwrite whatever TradeResultInfo held from an earlier
			// trade.
			update55();
			TradeResultInfo.getInstance().setOrdId(ordId);
			TradeResultInfo.getInstance().setAuthCode(
					getJsonValue(_jsonData, "authCode"));
			TradeResultInfo.getInstance().setBankName(
					getJsonValue(_jsonData, "bankName"));
			TradeResultInfo.getInstance().setBatchId(
					getJsonValue(_jsonData, "batchId"));
			TradeResultInfo.getInstance().setCarType(
					getJsonValue(_jsonData, "carType"));
			TradeResultInfo.getInstance().setPayCardId(
					getJsonValue(_jsonData, "payCardId"));
			TradeResultInfo.getInstance().setRefNo(
					getJsonValue(_jsonData, "refNo"));
			TradeResultInfo.getInstance().setTransDate(
					getJsonValue(_jsonData, "transDate"));
			TradeResultInfo.getInstance().setTransTime(
					getJsonValue(_jsonData, "transTime"));
			Intent intent = new Intent();
			// Only "000" is success; the flag is the only extra, so the result screen relies on
			// the singleton for everything else.
			if ("000".equals(_jsonData.get("respCode"))) {
				intent.putExtra("isSuccess", true);
			} else {
				intent.putExtra("isSuccess", false);
			}
			intent.setClass(this, SwipeTradeResultActivity.class);
			startActivity(intent);
		}
	}

	/**
	 * Personal-payment reply. tranWarn filters out known failures first; everything else either
	 * completes the audit flow or forwards the whole reply to the test result screen.
	 */
	private void dealWithTestPayResult() {
		LogUtils.print("dealWithPayResult:", "_jsonData:" + _jsonData);
		// When tranWarn returns true it has already shown a dialog with index 0, which finishes
		// this screen on confirm.
		if (!tranWarn(_jsonData.get("sysSeqId"))) {
			update55();
			// On success a broadcast carrying the user-information action string is sent before
			// moving to the audit result page.
			if ("000".equals(_jsonData.get("respCode"))) {
				Intent intent = new Intent();
				Utils.sendBroadCas(_activity, intent,
						"com.selrelia.android.supay.activity.receive.UserInfomationActivity");
				accessNextPage(UserAduitResultActivity.class, true);
			} else {
				Intent intent =new Intent(ESignatrueActivity.this, TestTransactionResultActivity.class) ;				
				// Every reply entry becomes a string extra under its own key.
				Iterator<String> it = _jsonData.keySet().iterator();
				while(it.hasNext()){
					String key=it.next();
					String value=_jsonData.get(key);					 
					 intent.putExtra(key, value);
				}				
				 // The same map is also attached whole as a SerializableMap under "dateStr", so
				 // the next screen can read it either way.
				 SerializableMap tmpmap=new SerializableMap();	 
				 tmpmap.setMap(_jsonData);
			       Bundle bundle=new Bundle();
			       bundle.putSerializable("dateStr", tmpmap);     
				   intent.putExtras(bundle);
				if (intent != null) {
					startActivity(intent);
					finish();
				}
			}
		}
	}

	/**
	 * 检测交易失败原因
	 * 
	 * @param sysSeqId
	 *            上送的流水号:sysSeqId
	 * @return true：检测到失败原因，并处理结束；false未找到失败原因，继续后续处理
	 */
	private boolean tranWarn(String sysSeqId) {
		// Checks respCode in a fixed order: "00032", "103", "098", then an empty sysSeqId or
		// "00092". The first match shows a dialog with index 0, and each match returns true.
		boolean isWarn = false;
		if ("00032".equals(_jsonData.get("respCode"))) {
			showDialogOK(
					_activity,
					UserInfo.getInstance().getRespCodeMap()
							.get("00032"), "提示", 0, "确定");
			isWarn = true;
		} else if ("103".equals(_jsonData.get("respCode"))) {
			showDialogOK(
					_activity,
					UserInfo.getInstance().getRespCodeMap().get("103"),
					"提示", 0, "确定");
			isWarn = true;
		} else if ("098".equals(_jsonData.get("respCode"))) {
			showDialogOK(
					_activity,
					UserInfo.getInstance().getRespCodeMap()
							.get("098"), "提示", 0, "确定");
			isWarn = true;
		} else if (TextUtils.isEmpty(sysSeqId)
				|| "00092".equals(_jsonData.get("respCode"))) {
			showDialogOK(_activity, "交易失败，请稍后再试！", "提示", 0, "确定");
			isWarn = true;
		}
		return isWarn;
	}

	/**
	 * 将联机返回的55域数据解析后写入设备（二次授权）
	 * 
	 * @param onlineRespData 十六进制的55域数据
	 */
	private void wrtieIccDataDateToDevice(String onlineRespData) {
		// Unpacks the hex field data into TLV entries, builds a second-issuance request from
		// chosen tags and hands it to the shared EMV controller. Each step catches its own
		// exception, so a bad tag leaves that field unset and the later steps still run.
		LogUtils.print("ESingAct", "wrtieIccDataDateToDevice:start");
		SecondIssuanceRequest secondIssuanceRequest = new SecondIssuanceRequest();
		TLVPackage tlvPackage = ISOUtils.newTlvPackage();
		// If unpacking fails, the package stays as it is and the lookups below may return null.
		try {
			tlvPackage.unpack(ISOUtils.hex2byte(onlineRespData));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The value under tag 138 becomes the authorisation response code as a string, and it is
		// logged first.
		if (tlvPackage.getValue(138) != null) {
			byte[] arcb = tlvPackage.getValue(138);

			if (arcb != null) {
				try {
					LogUtils.print("ESingAct", "响应码：" + new String(arcb));
					secondIssuanceRequest.setAuthorisationResponseCode(new String(arcb));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// new String on a null tag value throws; the catch turns a missing tag 137 into an unset
		// authorisation code.
		try {
			secondIssuanceRequest.setAuthorisationCode(new String(tlvPackage.getValue(137)));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Tags 145, 113 and 114 are passed as raw bytes, and a missing tag passes null.
		secondIssuanceRequest.setIssuerAuthenticationData(tlvPackage.getValue(145));
		secondIssuanceRequest.setIssuerScriptTemplate1(tlvPackage.getValue(113));
		secondIssuanceRequest.setIssuerScriptTemplate2(tlvPackage.getValue(114));
		try {
			// Uses the static controller on SimpleTransferListener, which a card read must already
			// have set; any failure, including a null controller, is caught and printed.
			SimpleTransferListener.mEmvTransController.secondIssuance(secondIssuanceRequest);

		} catch (Exception e) {
			e.printStackTrace();
		}
		LogUtils.print("ESingAct", "wrtieIccDataDateToDevice:end");
	}

	/**
	 * Back finishes the screen, the clear text wipes the board, and confirm submits unless
	 * controlClick reports a repeated press.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_back:
			finish();
			break;
		case R.id.esignatrueClear:
			Log.v("我点击了删除", "press");
			drawBoard.clear();
			break;
		case R.id.esignatrue_ensureBt:

			if (this.controlClick()) {
				showToast("请不要重复点击");
				return;
			}
			this.submit();

			break;
		}
	}

	/**
	 * 提交签名，去完成交易
	 */
	private void submit() {
		// 马上提交到服务器，提示带“正在提交”在签名状态栏上
		dialogRemind("正在交易，请稍侯...", false);
		// 我们只上传签名部分的图片而已，所以只用上传这部分的bitmap字流
		byte[] signData = drawBoard.getSignatureData(240, 2, "examplepay");
		// The image bytes are Base64 encoded with DEFAULT flags, which insert line breaks, and
		// those breaks go into both the request and any check value built from it.
		String esignatrues = Base64.encodeToString(signData,
				Base64.DEFAULT);

		// Trade type 0 pays, 1 repays a credit card, 2 transfers card to card, 3 is personal
		// payment and 4 is a utility bill; any other value sends nothing.
		if (SwipeCardParams.getInstance().getSwipecardTradeType() == 0) {
			reqPay(esignatrues);
		} else if (SwipeCardParams.getInstance().getSwipecardTradeType() == 1) {
			reqDoCreditRepay(esignatrues);
		} else if (SwipeCardParams.getInstance().getSwipecardTradeType() == 2) {
			doTransfer(esignatrues);
		} else if (SwipeCardParams.getInstance().getSwipecardTradeType() == 3) {
			// 个人刷卡
			testPay(esignatrues);
		} else if (SwipeCardParams.getInstance().getSwipecardTradeType() == 4) {
			// 水电煤
			reqDoSdmPay(esignatrues);
		}

	}

	/**
	 * Returns the MD5 of the platform-default bytes of the string as lower-case hex, or null for
	 * null input.
	 */
	private String md5(String string) throws NoSuchAlgorithmException {
		String md5 = string;
		if (string != null) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			digest.update(string.getBytes());
			// BigInteger with signum 1 treats the digest as positive, and toString(16) drops
			// leading zeros, so a digest starting with byte 0x0F gives only 31 digits before
			// padding.
			BigInteger bi = new BigInteger(1, digest.digest());
			md5 = bi.toString(16);
			while (md5.length() < 32) md5 = "0" + md5;
		}
		return md5;
	}

	/**
	 * 信用卡还款请求
	 */
	private void reqDoCreditRepay(String esignatrue) {
		// Builds the 21-entry credit-repay request; the progress dialog from submit stays up until
		// the reply or the offline branch dismisses it.
		if (NetworkHelper.isNetworkConnect(this)) {
			HttpHelper.httptag = 1;

			String WebApi = NetworkManager.CREDIT_REPAY;
			// Index order matters: checkValue hashes values 0 to 16 by position, so inserting a
			// field shifts what is hashed.
			String[][] valuePairs = new String[21][2];

			valuePairs[0][0] = "memberId";
			valuePairs[0][1] = UserInfo.getInstance().getMemberId();

			valuePairs[1][0] = "devsId";
			valuePairs[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();

			valuePairs[2][0] = "creditCardId";
			valuePairs[2][1] = CreditRepayInfo.getInstance().getCreditCardId();

			valuePairs[3][0] = "cardHolder";
			valuePairs[3][1] = CreditRepayInfo.getInstance().getName();

			valuePairs[4][0] = "payCardId";
			valuePairs[4][1] = SwipeCardResult.getInstance().getPayCardId();

			valuePairs[5][0] = "ordAmt";
			valuePairs[5][1] = CreditRepayInfo.getInstance().getAmount();

			valuePairs[6][0] = "cardExpiration";
			valuePairs[6][1] = SwipeCardResult.getInstance()
					.getCardExpiration();

			valuePairs[7][0] = "cardSequenceNo";
			// For card type 1 the sequence number is padded to three characters: empty or null
			// gives "000", and "1" gives "001". Other card types send the raw value, which may be
			// null.
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				String cardSerNo = (SwipeCardResult.getInstance()
						.getCardSequenceNo() == null || SwipeCardResult
						.getInstance().getCardSequenceNo().length() == 0) ? "000"
						: "00"
						+ SwipeCardResult.getInstance().getCardSequenceNo();
				valuePairs[7][1] = cardSerNo;
			} else {
				valuePairs[7][1] = SwipeCardResult.getInstance()
						.getCardSequenceNo();
			}

			valuePairs[8][0] = "track2Data";
			// Spaces are removed from both tracks here; a null track would throw.
			valuePairs[8][1] = SwipeCardResult.getInstance().getTrack2Data()
					.replaceAll(" ", "");

			valuePairs[9][0] = "track3Data";
			valuePairs[9][1] = SwipeCardResult.getInstance().getTrack3Data()
					.replaceAll(" ", "");

			valuePairs[10][0] = "iccData";
			valuePairs[10][1] = SwipeCardResult.getInstance().getIccData();

			valuePairs[11][0] = "cardPwd";
			valuePairs[11][1] = SwipeCardResult.getInstance().getCarPwd();

			valuePairs[12][0] = "esignature";
			valuePairs[12][1] = esignatrue;

			valuePairs[13][0] = "longitude";
			valuePairs[13][1] = UserInfo.getInstance().getLongitude();

			valuePairs[14][0] = "latitude";
			valuePairs[14][1] = UserInfo.getInstance().getLatitude();

			valuePairs[15][0] = "certId";
			valuePairs[15][1] = CreditRepayInfo.getInstance().getId();

			valuePairs[16][0] = "infVersion";
			valuePairs[16][1] = NetworkManager.getWebApiVersionCode(WebApi);

			valuePairs[17][0] = "factor";
			valuePairs[17][1] = UserInfo.getInstance().getFatore();

			valuePairs[18][0] = "shareSessionId";
			valuePairs[18][1] = HttpHelper.getInstance().getSession();

			valuePairs[19][0] = "tokenId";
			valuePairs[19][1] = HttpHelper.getInstance().getTokenId();

			valuePairs[20][0] = "checkValue";
			// Hash input is values 0 to 16 joined in order plus a fixed suffix, so the signature
			// is included while factor, session and token are not. A null value adds the text
			// "null".
			valuePairs[20][1] = SHA256
					.SHA256Encrypt(valuePairs[0][1] + valuePairs[1][1]
							+ valuePairs[2][1] + valuePairs[3][1]
							+ valuePairs[4][1] + valuePairs[5][1]
							+ valuePairs[6][1] + valuePairs[7][1]
							+ valuePairs[8][1] + valuePairs[9][1]
							+ valuePairs[10][1] + valuePairs[11][1]
							+ valuePairs[12][1] + valuePairs[13][1]
							+ valuePairs[14][1] + valuePairs[15][1]
							+ valuePairs[16][1] + "CHECK_VALUE_KEY");

			String reqStr = getHttpString(valuePairs);
			// The factor is cleared once it has been copied into the request string, so later
			// requests read an empty value.
			UserInfo.getInstance().setFatore("");

			sendAsyncHttpRequest(WebApi, reqStr, "post", myHandler,
					NetworkNumber.CREDIT_REPAY, 70000);

		} else {
			dialogDismiss();
			showToast(_activity, "网络未连接，请检查网络", 3000);
		}
	}
	
	/**
	 * 水电煤缴费
	 */
	@SuppressLint("NewApi")
	private void reqDoSdmPay(String esignatrue) {
		// Utility-bill request with 24 entries; bill details come from the caller's "sdmBundle",
		// which must be present or the first lookup throws.
		if (NetworkHelper.isNetworkConnect(this)) {
			HttpHelper.httptag = 1;
			String WebApi = NetworkManager.SDM_SWIPE;
			Bundle data = getIntent().getBundleExtra("sdmBundle");
			String[][] valuePairs = new String[24][2];

			valuePairs[0][0] = "memberId";
			valuePairs[0][1] = UserInfo.getInstance().getMemberId();

			valuePairs[1][0] = "devsId";
			valuePairs[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();
			
			valuePairs[2][0] = "billKey";
			// billKey and serviceCom default to empty strings when absent; the later bundle fields
			// have no default and may be null.
			valuePairs[2][1] = data.getString("billKey", "");
			
			valuePairs[3][0] = "serviceCom";
			valuePairs[3][1] = data.getString("serviceCom", "");

			valuePairs[4][0] = "payCardId";
			valuePairs[4][1] = SwipeCardResult.getInstance().getPayCardId();

			valuePairs[5][0] = "ordAmt";
			valuePairs[5][1] = SwipeCardParams.getInstance().getTradeAmount();

			valuePairs[6][0] = "cardExpiration";
			valuePairs[6][1] = SwipeCardResult.getInstance()
					.getCardExpiration();

			valuePairs[7][0] = "cardSequenceNo";
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				String cardSerNo = (SwipeCardResult.getInstance()
						.getCardSequenceNo() == null || SwipeCardResult
						.getInstance().getCardSequenceNo().length() == 0) ? "000"
						: "00"
								+ SwipeCardResult.getInstance().getCardSequenceNo();
				valuePairs[7][1] = cardSerNo;
			} else {
				valuePairs[7][1] = SwipeCardResult.getInstance()
						.getCardSequenceNo();
			}

			valuePairs[8][0] = "track2Data";
			valuePairs[8][1] = SwipeCardResult.getInstance().getTrack2Data()
					.replaceAll(" ", "");

			valuePairs[9][0] = "track3Data";
			valuePairs[9][1] = SwipeCardResult.getInstance().getTrack3Data()
					.replaceAll(" ", "");

			valuePairs[10][0] = "iccData";
			valuePairs[10][1] = SwipeCardResult.getInstance().getIccData();

			valuePairs[11][0] = "cardPwd";
			valuePairs[11][1] = SwipeCardResult.getInstance().getCarPwd();

			valuePairs[12][0] = "esignature";
			valuePairs[12][1] = esignatrue;

			valuePairs[13][0] = "longitude";
			valuePairs[13][1] = UserInfo.getInstance().getLongitude();

			valuePairs[14][0] = "latitude";
			valuePairs[14][1] = UserInfo.getInstance().getLatitude();

			valuePairs[15][0] = "customerName";
			valuePairs[15][1] = data.getString("customerName");

			valuePairs[16][0] = "billDate";
			valuePairs[16][1] = data.getString("billDate");

			valuePairs[17][0] = "contractNo";
			valuePairs[17][1] = data.getString("contractNo");

			valuePairs[18][0] = "serviceType";
			valuePairs[18][1] = data.getString("serviceType");

			valuePairs[19][0] = "infVersion";
			valuePairs[19][1] = NetworkManager.getWebApiVersionCode(WebApi);

			valuePairs[20][0] = "factor";
			valuePairs[20][1] = UserInfo.getInstance().getFatore();

			valuePairs[21][0] = "shareSessionId";
			valuePairs[21][1] = HttpHelper.getInstance().getSession();

			valuePairs[22][0] = "tokenId";
			valuePairs[22][1] = HttpHelper.getInstance().getTokenId();

			valuePairs[23][0] = "checkValue";
			// Hash covers values 0 to 11 and 13 to 19 plus the suffix, leaving out the signature
			// at index 12, so the server's check must skip that field too.
			valuePairs[23][1] = SHA256.SHA256Encrypt(valuePairs[0][1]
					+ valuePairs[1][1] + valuePairs[2][1] + valuePairs[3][1]
							+ valuePairs[4][1] + valuePairs[5][1]
									+ valuePairs[6][1] + valuePairs[7][1] + valuePairs[8][1]
											+ valuePairs[9][1] + valuePairs[10][1] + valuePairs[11][1]
													+ valuePairs[13][1] + valuePairs[14][1]
															+ valuePairs[15][1] + valuePairs[16][1]
																	+ valuePairs[17][1] + valuePairs[18][1]
																			+ valuePairs[19][1] + "CHECK_VALUE_KEY");

			String reqStr = getHttpString(valuePairs);
			// As in the other builders, the factor is cleared after the request string is built
			// and before sending.
			UserInfo.getInstance().setFatore("");
			sendAsyncHttpRequest(WebApi, reqStr, "post", myHandler,
					NetworkNumber.SDM_SWIPE, 70000);
		} else {
			dialogDismiss();
			showToast(_activity, "网络未连接，请检查网络", 3000);
		}
	}

	/**
	 * 卡转卡请求
	 */
	private void doTransfer(String esignatrue) {
		// Card-to-card transfer request with 22 entries; payee and amount come from the
		// TransferCardtoCard singleton filled by the earlier transfer screens.
		if (NetworkHelper.isNetworkConnect(this)) {
			HttpHelper.httptag = 1;

			String WebApi = NetworkManager.DO_TRANSFER;

			String[][] valuePairs = new String[22][2];

			valuePairs[0][0] = "memberId";
			valuePairs[0][1] = UserInfo.getInstance().getMemberId();
			valuePairs[1][0] = "devsId";
			valuePairs[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();
			valuePairs[2][0] = "recCardId";
			valuePairs[2][1] = TransferCardtoCard.getInstance().getRecCardId();
			valuePairs[3][0] = "recName";
			valuePairs[3][1] = TransferCardtoCard.getInstance().getRecName();
			valuePairs[4][0] = "payCardId";
			valuePairs[4][1] = SwipeCardResult.getInstance().getPayCardId();
			valuePairs[5][0] = "sendName";
			valuePairs[5][1] = TransferCardtoCard.getInstance().getSendName();
			valuePairs[6][0] = "idNo";
			valuePairs[6][1] = TransferCardtoCard.getInstance().getIdNo();
			valuePairs[7][0] = "ordAmt";
			valuePairs[7][1] = TransferCardtoCard.getInstance().getOrdAmt();
			valuePairs[8][0] = "cardExpiration";
			valuePairs[8][1] = SwipeCardResult.getInstance()
					.getCardExpiration();
			valuePairs[9][0] = "cardSequenceNo";
			// Same three-character padding rule for card type 1 as in the other builders.
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				String cardSerNo = (SwipeCardResult.getInstance()
						.getCardSequenceNo() == null || SwipeCardResult
						.getInstance().getCardSequenceNo().length() == 0) ? "000"
						: "00"
						+ SwipeCardResult.getInstance().getCardSequenceNo();
				valuePairs[9][1] = cardSerNo;
			} else {
				valuePairs[9][1] = SwipeCardResult.getInstance()
						.getCardSequenceNo();
			}
			valuePairs[10][0] = "track2Data";
			// Tracks are sent as read, without removing spaces, unlike credit repay and utility
			// payment.
			valuePairs[10][1] = SwipeCardResult.getInstance().getTrack2Data();
			valuePairs[11][0] = "track3Data";
			valuePairs[11][1] = SwipeCardResult.getInstance().getTrack3Data();
			valuePairs[12][0] = "iccData";
			valuePairs[12][1] = SwipeCardResult.getInstance().getIccData();
			valuePairs[13][0] = "carPwd";
			valuePairs[13][1] = SwipeCardResult.getInstance().getCarPwd();
			valuePairs[14][0] = "eSignature";
			valuePairs[14][1] = esignatrue;
			valuePairs[15][0] = "longitude";
			valuePairs[15][1] = UserInfo.getInstance().getLongitude();
			valuePairs[16][0] = "latitude";
			valuePairs[16][1] = UserInfo.getInstance().getLatitude();
			valuePairs[17][0] = "infVersion";
			valuePairs[17][1] = NetworkManager.getWebApiVersionCode(WebApi);
			valuePairs[18][0] = "factor";
			valuePairs[18][1] = UserInfo.getInstance().getFatore();

			valuePairs[19][0] = "shareSessionId";
			valuePairs[19][1] = HttpHelper.getInstance().getSession();

			valuePairs[20][0] = "tokenId";
			valuePairs[20][1] = HttpHelper.getInstance().getTokenId();

			valuePairs[21][0] = "checkValue";
			// Hash covers values 0 to 17, including the signature at index 14 and the version at
			// 17, plus the suffix.
			valuePairs[21][1] = SHA256
					.SHA256Encrypt(valuePairs[0][1] + valuePairs[1][1]
							+ valuePairs[2][1] + valuePairs[3][1]
							+ valuePairs[4][1] + valuePairs[5][1]
							+ valuePairs[6][1] + valuePairs[7][1]
							+ valuePairs[8][1] + valuePairs[9][1]
							+ valuePairs[10][1] + valuePairs[11][1]
							+ valuePairs[12][1] + valuePairs[13][1]
							+ valuePairs[14][1] + valuePairs[15][1]
							+ valuePairs[16][1] + valuePairs[17][1]
							+ "CHECK_VALUE_KEY");
			String reqStr = getHttpString(valuePairs);
			UserInfo.getInstance().setFatore("");
			sendAsyncHttpRequest(WebApi, reqStr, "post", myHandler,
					NetworkNumber.DO_TRANSFER, 70000);
		} else {
			dialogDismiss();
			showToast(_activity, "网络未连接，请检查网络", 3000);
		}
	}

	/**
	 * 刷卡请求
	 */
	private void reqPay(String esignatrue) {
		// Ordinary swipe payment with 21 entries; the amount, business type and optional payer
		// name and id come from SwipeCardParams.
		if (NetworkHelper.isNetworkConnect(this)) {
			HttpHelper.httptag = 1;

			String WebApi = NetworkManager.PAY;

			String[][] valuePairs = new String[21][2];

			valuePairs[0][0] = "memberId";
			valuePairs[0][1] = UserInfo.getInstance().getMemberId();

			valuePairs[1][0] = "devsId";
			valuePairs[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();

			valuePairs[2][0] = "ordAmt";
			valuePairs[2][1] = SwipeCardParams.getInstance().getTradeAmount();

			valuePairs[3][0] = "payCardId";
			valuePairs[3][1] = SwipeCardResult.getInstance().getPayCardId();

			valuePairs[4][0] = "cardExpiration";
			valuePairs[4][1] = SwipeCardResult.getInstance()
					.getCardExpiration();

			valuePairs[5][0] = "cardSequenceNo";
			// Card type 1 pads the sequence number the same way: null or empty becomes "000",
			// otherwise "00" is put in front.
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				String cardSerNo = (SwipeCardResult.getInstance()
						.getCardSequenceNo() == null || SwipeCardResult
						.getInstance().getCardSequenceNo().length() == 0) ? "000"
						: "00"
						+ SwipeCardResult.getInstance().getCardSequenceNo();
				valuePairs[5][1] = cardSerNo;
			} else {
				valuePairs[5][1] = SwipeCardResult.getInstance()
						.getCardSequenceNo();
			}

			valuePairs[6][0] = "track2Data";
			valuePairs[6][1] = SwipeCardResult.getInstance().getTrack2Data();

			valuePairs[7][0] = "track3Data";
			valuePairs[7][1] = SwipeCardResult.getInstance().getTrack3Data();

			valuePairs[8][0] = "iccData";
			valuePairs[8][1] = SwipeCardResult.getInstance().getIccData();

			valuePairs[9][0] = "carPwd";
			valuePairs[9][1] = SwipeCardResult.getInstance().getCarPwd();

			valuePairs[10][0] = "eSignature";
			valuePairs[10][1] = esignatrue;

			valuePairs[11][0] = "businessType";
			valuePairs[11][1] = SwipeCardParams.getInstance().getBusinessType();

			valuePairs[12][0] = "longitude";
			valuePairs[12][1] = UserInfo.getInstance().getLongitude();

			valuePairs[13][0] = "latitude";
			valuePairs[13][1] = UserInfo.getInstance().getLatitude();
			valuePairs[14][0] = "payName";

			// An empty payer name or id is sent as "" rather than null, so the hash never sees
			// "null" for these two.
			valuePairs[14][1] = TextUtils.isEmpty(SwipeCardParams.getInstance().getTradeAmountPayUserName()) ? ""
					: SwipeCardParams.getInstance().getTradeAmountPayUserName();

			valuePairs[15][0] = "payCertId";
			valuePairs[15][1] = TextUtils.isEmpty(SwipeCardParams.getInstance().getTradeAmountPayUserID()) ? ""
					: SwipeCardParams.getInstance().getTradeAmountPayUserID();

			valuePairs[16][0] = "infVersion";
			valuePairs[16][1] = NetworkManager.getWebApiVersionCode(WebApi);
			valuePairs[17][0] = "factor";
			valuePairs[17][1] = UserInfo.getInstance().getFatore();

			valuePairs[18][0] = "shareSessionId";
			valuePairs[18][1] = HttpHelper.getInstance().getSession();

			valuePairs[19][0] = "tokenId";
			valuePairs[19][1] = HttpHelper.getInstance().getTokenId();

			valuePairs[20][0] = "checkValue";
			// Hash covers values 0 to 16, including payName and payCertId, plus the suffix.
			valuePairs[20][1] = SHA256
					.SHA256Encrypt(valuePairs[0][1] + valuePairs[1][1]
							+ valuePairs[2][1] + valuePairs[3][1]
							+ valuePairs[4][1] + valuePairs[5][1]
							+ valuePairs[6][1] + valuePairs[7][1]
							+ valuePairs[8][1] + valuePairs[9][1]
							+ valuePairs[10][1] + valuePairs[11][1]
							+ valuePairs[12][1] + valuePairs[13][1]
							+ valuePairs[14][1] + valuePairs[15][1]
							+ valuePairs[16][1] + "CHECK_VALUE_KEY");

			String reqStr = getHttpString(valuePairs);
			UserInfo.getInstance().setFatore("");
			sendAsyncHttpRequest(WebApi, reqStr, "post", myHandler,
					NetworkNumber.PAY, 70000);
		} else {
			dialogDismiss();
			showToast(_activity, "网络未连接，请检查网络", 3000);
		}
	}

	/**
	 * 个人支付
	 */
	private void testPay(String esignatrue) {
		// Personal-payment request with 20 entries, carrying the user's gaCustId and the inherited
		// org_id.
		if (NetworkHelper.isNetworkConnect(this)) {
			// This shows a second progress message over the one submit already opened.
			dialogRemind("正在提交请求，请稍候...", false);
			HttpHelper.httptag = 1;

			String WebApi = NetworkManager.TEST_PAY;

			String[][] valuePairs = new String[20][2];

			valuePairs[0][0] = "memberId";
			valuePairs[0][1] = UserInfo.getInstance().getMemberId();
			valuePairs[1][0] = "devsId";
			valuePairs[1][1] = SwipeCardParams.getInstance().getBundDeviceSN();
			valuePairs[2][0] = "gaCustId";
			valuePairs[2][1] = UserInfo.getInstance().getGaCustId();
			valuePairs[3][0] = "orgId";
			valuePairs[3][1] = org_id;

			valuePairs[4][0] = "payCardId";
			valuePairs[4][1] = SwipeCardResult.getInstance().getPayCardId();

			valuePairs[5][0] = "ordAmt";
			valuePairs[5][1] = SwipeCardParams.getInstance().getTradeAmount();

			valuePairs[6][0] = "cardExpiration";
			valuePairs[6][1] = SwipeCardResult.getInstance()
					.getCardExpiration();

			valuePairs[7][0] = "cardSequenceNo";
			// The sequence number is read once into a local, then padded as in the other builders.
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				String cardserno = SwipeCardResult.getInstance()
						.getCardSequenceNo();
				String cardSerNo = (cardserno == null || cardserno.length() == 0) ? "000"
						: "00" + cardserno;
				valuePairs[7][1] = cardSerNo;
			} else {
				valuePairs[7][1] = SwipeCardResult.getInstance()
						.getCardSequenceNo();
			}

			valuePairs[8][0] = "track2Data";
			valuePairs[8][1] = SwipeCardResult.getInstance().getTrack2Data();

			valuePairs[9][0] = "track3Data";
			valuePairs[9][1] = SwipeCardResult.getInstance().getTrack3Data();

			valuePairs[10][0] = "iccData";
			valuePairs[10][1] = SwipeCardResult.getInstance().getIccData();

			valuePairs[11][0] = "carPwd";
			valuePairs[11][1] = SwipeCardResult.getInstance().getCarPwd();

			valuePairs[12][0] = "eSignature";
			valuePairs[12][1] = esignatrue;

			valuePairs[13][0] = "longitude";
			valuePairs[13][1] = UserInfo.getInstance().getLongitude();
			valuePairs[14][0] = "latitude";
			valuePairs[14][1] = UserInfo.getInstance().getLatitude();
			valuePairs[15][0] = "infVersion";
			valuePairs[15][1] = NetworkManager.getWebApiVersionCode(WebApi);
			valuePairs[16][0] = "factor";
			valuePairs[16][1] = UserInfo.getInstance().getFatore();

			valuePairs[17][0] = "shareSessionId";
			valuePairs[17][1] = HttpHelper.getInstance().getSession();

			valuePairs[18][0] = "tokenId";
			valuePairs[18][1] = HttpHelper.getInstance().getTokenId();

			valuePairs[19][0] = "checkValue";
			// Hash covers values 0 to 15 plus the suffix.
			valuePairs[19][1] = SHA256
					.SHA256Encrypt(valuePairs[0][1] + valuePairs[1][1]
							+ valuePairs[2][1] + valuePairs[3][1]
							+ valuePairs[4][1] + valuePairs[5][1]
							+ valuePairs[6][1] + valuePairs[7][1]
							+ valuePairs[8][1] + valuePairs[9][1]
							+ valuePairs[10][1] + valuePairs[11][1]
							+ valuePairs[12][1] + valuePairs[13][1]
							+ valuePairs[14][1] + valuePairs[15][1]
							+ "CHECK_VALUE_KEY");

			String reqStr = getHttpString(valuePairs);

			if(SwipeCardParams.getInstance().getSwipecardTradeType() == 3) {
			}
			// Here the factor is cleared after the send call rather than before it; the request
			// string already holds the old value either way.
			sendAsyncHttpRequest(WebApi, reqStr, "post", myHandler,
					NetworkNumber.TEST_PAY, 70000);
			UserInfo.getInstance().setFatore("");
		} else {
			dialogDismiss();
			showToast(_activity, "网络未连接，请检查网络", 3000);
		}
	}

	/**
	 * 更新55域
	 */
	private void update55() {
		// Writes the ICC data returned by the server back to the reader. It does nothing when the
		// field is missing or holds the text "null", or when the card type is not 1.
		if (_jsonData.get("iccData") != null
				&& !"null".equals(_jsonData.get("iccData"))) {
			if (SwipeCardParams.getInstance().getCardType() == 1) {
				// Device tags 10, 11 and 18 use the EMV second-issuance path above, while 16 and
				// 17 take the data as binary through their Bluetooth tools; any other tag writes
				// nothing.
				if (SwipeCardParams.getInstance().getDeviceTypeTag() == 10
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 11
						|| SwipeCardParams.getInstance().getDeviceTypeTag() == 18) {
					wrtieIccDataDateToDevice(_jsonData.get("iccData"));
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 16) {
					I21BluetoohTool.getInstance(_activity).writeReturn55(
							Util.HexToBin(_jsonData.get("iccData")));
				} else if (SwipeCardParams.getInstance().getDeviceTypeTag() == 17) {
					KeyBoardBlueTool.getInstance(_activity).setReturn55(
							Util.HexToBin(_jsonData.get("iccData")));
				}
			}
		}
	}
}
