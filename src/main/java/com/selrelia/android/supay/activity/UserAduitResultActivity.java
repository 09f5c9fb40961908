/*
 * Shows the outcome of the user review by querying the audit status from the server on create, and
 * again whenever a refresh broadcast arrives. The reply comes back through onExchange, which
 * stores procDesc and maps auditStat through doNext to one of three screen states. Messages tagged
 * COMMON_FLAG reach myHandler and are shown as a toast. The recommit button, shown only in the
 * rejected state, returns to UserAduitActivity. Both back paths also finish
 * TestTransactionActivity.
 */
package com.selrelia.android.supay.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.util.HashMap;

/**
 * 用户审核结果 Activity
 */
public class UserAduitResultActivity extends BaseActivity {
	private TextView tvAduitingInfo;
	private TextView tvSecondTab, secondInfo;
	private ImageView ivSecondStatus;
	private Button btnNext;
	/**
	 * Rejection reason from the latest status reply. It is set before doNext runs so that
	 * setView(2) can display it.
	 */
	public String procDesc;

	private ReceiveBroadCast receiveBroadCast;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_useradult_result);

		initView();
		setReceive();
		// setReceive runs before the first request, so refresh broadcasts sent while that request
		// is pending are still caught.
		aduitStatusRequest();
	}

	@Override
	protected void onResume() {
		super.onResume();
		PostbeUtils.sendPostbe("9000024", null);
	}

	private void initView() {
		setupTopBaseView("用户审核", true);

		tvAduitingInfo = findViewById(R.id.tv_aduiting_info);
		tvSecondTab = findViewById(R.id.tv_second_tab);
		ivSecondStatus = findViewById(R.id.iv_second_status);
		secondInfo = findViewById(R.id.tv_tab2_info);
		btnNext = findViewById(R.id.btn_recommit);

		btnNext.setOnClickListener(this);
	}

	@Override
	protected void backClick() {
		AppApplication.getInstance().finishActivity(TestTransactionActivity.class);
		super.backClick();
	}

	/**********************************************
	 * 审核状态查询相关
	 *********************************************/

	private void aduitStatusRequest() {
		// When offline, only a toast is shown, with no dialog and no request; a later refresh
		// broadcast retries.
		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(this, "网络无法连接", 2000);
		} else {
			dialogRemind("正在提交请求，请稍候。", false);
			HttpHelper.httptag = 1;
			MD5Hash md5 = new MD5Hash();
			// The query carries the member id, session and token, plus a checkValue that is the
			// MD5 of the member id joined with the fixed string shown.
			String[][] array = new String[][] { { "memberId", UserInfo.getInstance().getMemberId() },
					{ "shareSessionId", HttpHelper.getInstance().getSession() },
					{ "tokenId", HttpHelper.getInstance().getTokenId() },
					{ "checkValue", md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "CHECK_VALUE_KEY") } };
			String reqStr = getHttpString(array);
			// onExchange picks out this reply by the NetworkNumber.ADUIT_STATUS tag passed here.
			sendAsyncHttpRequest(NetworkManager.ADUIT_STATUS, reqStr, "get", myHandler, NetworkNumber.ADUIT_STATUS,
					20000);
		}
	}

	public Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Only COMMON_FLAG is handled: the progress dialog closes after a delay and msg.obj is
			// used as the toast text.
			case NetworkNumber.COMMON_FLAG:
				delayDissmissDialog(500);
				showToast(_activity, (String) msg.obj, 2000);
				break;
			}
		}
	};

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		// The single-argument parent onExchange is called first. The fields are then read from
		// _jsonData, not from the jsonData argument.
		super.onExchange(jsonData);
		LogUtils.print("Test", _jsonData.toString());
		// Closes the progress dialog opened by aduitStatusRequest.
		delayDissmissDialog(500);
		switch (netNumber) {
		case NetworkNumber.ADUIT_STATUS:
			String aduitStat = getJsonValue(_jsonData, "auditStat");
			procDesc = getJsonValue(_jsonData, "procDesc");
			doNext(aduitStat);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_recommit:
			accessNextPage(UserAduitActivity.class, true);
			break;
		}
	}

	@Override
	public void onBackPressed() {
		AppApplication.getInstance().finishActivity(TestTransactionActivity.class);
		super.onBackPressed();
	}

	/**
	 * Status "1" selects approved, "2" rejected and "3" the third layout. Any other value,
	 * including null, leaves the screen as it was.
	 */
	private void doNext(String result) {
		if ("1".equals(result)) {
			setView(1);
		} else if ("2".equals(result)) {
			setView(2);
		} else if ("3".equals(result)) {
			setView(3);
		}
	}

	private void setView(int index) {
		switch (index) {
		case 1:
			tvAduitingInfo.setTextColor(getResources().getColor(R.color.text_dark_gray));
			ivSecondStatus.setImageResource(R.drawable.png_start);
			tvSecondTab.setText("审核完成");
			tvSecondTab.setTextColor(getResources().getColor(R.color.text_black));
			secondInfo.setText("恭喜您已通过审核");
			secondInfo.setTextColor(getResources().getColor(R.color.text_dark_gray));
			break;
		case 2:
			tvAduitingInfo.setTextColor(getResources().getColor(R.color.text_dark_gray));
			ivSecondStatus.setImageResource(R.drawable.png_wrong);
			tvSecondTab.setText("未通过审核");
			tvSecondTab.setTextColor(getResources().getColor(R.color.text_black));
			secondInfo.setText(procDesc);
			secondInfo.setTextColor(getResources().getColor(R.color.text_dark_gray));
			// Only the rejected state makes the recommit button visible, and no other state hides
			// it again.
			btnNext.setVisibility(View.VISIBLE);
			break;
		case 3:
			// State 3 shows tvAduitingInfo in black instead of dark gray and hides the detail line
			// instead of filling it.
			tvAduitingInfo.setTextColor(getResources().getColor(R.color.text_black));
			ivSecondStatus.setImageResource(R.drawable.png_empty);
			tvSecondTab.setText("审核完成");
			tvSecondTab.setTextColor(getResources().getColor(R.color.text_dark_gray));
			secondInfo.setVisibility(View.INVISIBLE);
			break;
		}
	}

	/**
	 * Any broadcast with the refresh action re-runs the status query, which opens the progress
	 * dialog again.
	 */
	public class ReceiveBroadCast extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtils.print("rece", "接收到广播");
			aduitStatusRequest();
		}

	}

	public void setReceive() {
		receiveBroadCast = new ReceiveBroadCast();
		IntentFilter iF = new IntentFilter();
		iF.addAction("com.selrelia.android.supay.activity.receive.function.refresh");
		registerReceiver(receiveBroadCast, iF);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with registerReceiver in setReceive; the receiver is created only once, in
		// onCreate.
		unregisterReceiver(receiveBroadCast);
	}

}
