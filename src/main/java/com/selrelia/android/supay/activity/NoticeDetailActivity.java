/*
 * Shows one bulletin whose id arrives in the "bulletinId" intent extra. initViews reads the id
 * and, when it is non-empty, sets the title bar and sends a signed detail request; onExchange then
 * fills in the title, date and body. MyHandler handles only the refresh flag and error text. A 111
 * message makes the next onResume request the same bulletin again.
 */
package com.selrelia.android.supay.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.TextView;

import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * 公告详情页
 * 
 */
public class NoticeDetailActivity extends BaseActivity {

	/**
	 * Read once from the intent; it is also sent as notice_num with the event posted on every
	 * resume, even when empty.
	 */
	private String bulletinId;

	private boolean ifRefresh;

	private MyHandler mHandler;

	// 控件对象
	private TextView tvNoticeTitle;
	private TextView tvNoticeDate;
	private TextView tvNoticeContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notice_detail);
		
		mHandler = new MyHandler(this);
		initViews();
	}

	@Override
	protected void onResume() {

		super.onResume();
		if (ifRefresh) {
			reqNoticeDetail(bulletinId);
			ifRefresh = false;
		}

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("notice_num", bulletinId);
		PostbeUtils.sendPostbe("9000033", map);
	}

	/**
	 * 初始化控件对象
	 */
	private void initViews() {
		
		tvNoticeTitle = findViewById(R.id.tv_ndetail_title);
		tvNoticeDate = findViewById(R.id.tv_ndetail_date);
		tvNoticeContent = findViewById(R.id.tv_ndetail_content);

		bulletinId = getIntent().getStringExtra("bulletinId");
		// With an empty or missing id, no title bar is set up and nothing is requested, so the
		// views stay blank.
		if (!TextUtils.isEmpty(bulletinId)) {
			setupTopBaseView(getString(R.string.notice_title), true);
			
			reqNoticeDetail(bulletinId);
		}
	}

	/**
	 * 请求公告detail 参数： 请求类别 需要参数： memberId, bulletinId, orgId, tokenId,
	 * checkValue
	 * 
	 * @param bulletinId
	 */
	private void reqNoticeDetail(String bulletinId) {

		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(getString(R.string.err_unconnect));
		} else {
			HttpHelper.httptag = 1;

			dialogRemind("正在更新，请稍候", false);

			MD5Hash md5 = new MD5Hash();

			String[][] param = new String[6][2];
			param[0][0] = "memberId";
			param[0][1] = UserInfo.getInstance().getMemberId();
			param[1][0] = "bulletinId";
			param[1][1] = bulletinId;
			param[2][0] = "orgId";
			param[2][1] = org_id;
			param[3][0] = "shareSessionId";
			param[3][1] = HttpHelper.getInstance().getSession();
			param[4][0] = "tokenId";
			param[4][1] = HttpHelper.getInstance().getTokenId();
			// checkValue is MD5 over the memberId, bulletinId and orgId taken from the param
			// array, plus a fixed suffix, so those three values are signed exactly as sent.
			param[5][0] = "checkValue";
			param[5][1] = md5.getMD5ofStr(param[0][1] + param[1][1] + param[2][1]
					+ "YOUR_SIGN_SALT");

			String HttpStr = getHttpString(param);

			sendAsyncHttpRequest(NetworkManager.NOTICE_DETAIL, HttpStr, "get",
					mHandler, NetworkNumber.NOTICE_DETAIL, 20000);
		}
	}

	@Override
	public void onExchange(HashMap<String, String> objJson, int num) {

		super.onExchange(objJson, num);
		// The dialog opened by reqNoticeDetail is closed here on success; errors close it in
		// MyHandler's COMMON_FLAG branch.
		dialogDismiss();
		
		tvNoticeTitle.setText(_jsonData.get("bulletinTitle"));

		String bullSdate = _jsonData.get("bulletinSdate");
		// Inserts dashes after the year and month digits only when a date is present; a non-empty
		// value under six characters still makes substring throw.
		if (!TextUtils.isEmpty(bullSdate)) {
			bullSdate = bullSdate.substring(0, 4) + "-"
					+ bullSdate.substring(4, 6) + "-"
					+ bullSdate.substring(6);
		}
		tvNoticeDate.setText(bullSdate);
		tvNoticeContent.setText(_jsonData.get("bulletinText"));
	}
	
	static class MyHandler extends Handler {

		/**
		 * A weak reference, so queued messages neither keep a finished screen alive nor touch it
		 * after collection.
		 */
		private WeakReference<NoticeDetailActivity> mOuter;

		public MyHandler(NoticeDetailActivity activity) {
			mOuter = new WeakReference<NoticeDetailActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			NoticeDetailActivity activity = mOuter.get();
			if (null != activity) {
				switch (msg.what) {
					// Only sets the flag; the request is repeated in onResume, not here.
					case 111: {
						activity.ifRefresh = true;
						break;
					}
					case NetworkNumber.COMMON_FLAG: {
						activity.dialogDismiss();
						if (msg.obj != null) {
							activity.showToast(msg.obj + "");
						}

						break;
					}
					default:
						break;
				}
			}
		}
	}

}
