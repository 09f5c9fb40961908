/*
 * Lists bulletins for the current user in pages of 20, tracks which ones were read in a per-user
 * SharedPrefUtil store, and opens the detail screen on tap. reqNotice sends a signed request, and
 * onExchange parses the reply into mDataList and posts message 0, on which MyHandler builds or
 * refreshes the adapter. The server's resend and endFlag values drive the next page request and
 * decide whether the load-more footer is present. Read flags live in the entities and are written
 * back to the store by calculateFlag on leaving.
 */
package com.selrelia.android.supay.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selrelia.android.supay.adapter.NoticeListAdapter;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.entity.NoticeEntity;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 公告列表
 * 
 */
public class NoticeActivity extends BaseActivity {

	private ArrayList<NoticeEntity> mDataList;

	private ListView lvNoticeList;

	private NoticeListAdapter adapter;

	/**
	 * Set by a 111 message, so the next onResume reloads the list with the progress dialog.
	 */
	private boolean ifRefresh;

	private MyHandler mHandler;

	/**
	 * Starts at "1" and is replaced by the server's resend value after each reply; it is sent and
	 * signed with the next page request.
	 */
	private String resend;

	private String endFlag;

	/**
	 * The footer row is present only while endFlag is "0", and its presence is what lets scrolling
	 * meet the load-more condition.
	 */
	private View footer;

	private SharedPrefUtil spu;

	private TextView tvTip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_notice);

		resend = "1";

		mHandler = new MyHandler(this);

		// 每次登录都接受发送不同的公告，因此每次公告列表被重开时，SharedPre
		// 肯定是之前用户储存的数据，为了防止冲突，在这写个跟用户挂钩的索引
		String tag = "notice_flag" + UserInfo.getInstance().getMobileNo();
		spu = new SharedPrefUtil(this, tag);

		mDataList = new ArrayList<NoticeEntity>();
		lvNoticeList = findViewById(R.id.lv_notice_list);
		footer = LayoutInflater.from(this).inflate(
				R.layout.view_list_footer, null);
		tvTip = findViewById(R.id.tv_notice_tip);

		// Item的点击事件
		lvNoticeList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {

						if (!NetworkHelper
								.isNetworkConnect(NoticeActivity.this)) {
							showToast(NoticeActivity.this,
									getString(R.string.err_unconnect), 0);
						} else {
							if (!mDataList.get(position).ifRead) {
								// 本地记住该公告已经被阅读了
								mDataList.get(position).ifRead = true;
								spu.setSharedBoolean(
										mDataList.get(position).bulletinId,
										true);
								// 刷新条目背景色
								adapter.notifyDataSetChanged();
							}
							Intent intent = new Intent(NoticeActivity.this,
									NoticeDetailActivity.class);
							intent.putExtra("bulletinId",
									mDataList.get(position).bulletinId);
							startActivity(intent);
						}

					}
				});

		// 滚动到底部时加载更多
		lvNoticeList.setOnScrollListener(new AbsListView.OnScrollListener() {

			private int lastItem;

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// lastItem is the index of the last visible row. With the footer attached, rows
				// run 0..N where N is adapter.getCount(), so this holds only when the footer is
				// visible and scrolling has stopped. With no footer the highest index is N-1, and
				// no further page is requested.
				if (lastItem == adapter.getCount()
						&& scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					reqNotice(false);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});

		ImageView ivBack = findViewById(R.id.iv_notice_back);
		ivBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				calculateFlag();
				NoticeActivity.this.finish();
			}
		});

		reqNotice(true);
	}

	/**
	 * Writes every read entity's flag back to the store and sets "readAll" when all listed items
	 * are read. An empty list counts as all read, since 0 equals 0.
	 */
	private void calculateFlag() {
		int readCount = 0;
		for (int i = 0; i < mDataList.size(); i++) {
			NoticeEntity entity = mDataList.get(i);
			if (entity.ifRead) {
				readCount++;
				spu.setSharedBoolean(entity.bulletinId, true);
			}
		}
		if (readCount == mDataList.size()) {
			spu.setSharedBoolean("readAll", true);
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		if (ifRefresh) {
			reqNotice(true);
			ifRefresh = false;
		}
		PostbeUtils.sendPostbe("9000032", null);
	}

	@Override
	public void onBackPressed() {
		// super finishes the activity first; calculateFlag still runs because finishing does not
		// stop this method.
		super.onBackPressed();
		calculateFlag();
	}

	/**
	 * 请求公告 参数： 请求类别 需要参数： memberId, resend, pcnt, operTime, checkValue
	 * 
	 * @param showDialog
	 */
	private void reqNotice(boolean showDialog) {

		if (!NetworkHelper.isNetworkConnect(this)) {
			showToast(getString(R.string.err_unconnect));
		} else {
			HttpHelper.httptag = 1;

			if (showDialog) {
				dialogRemind("正在更新，请稍候", false);
			}

			MD5Hash md5 = new MD5Hash();
			String operTime = Utils.getTimeStamp();

			// checkValue is MD5 over memberId, resend, the page size "20", operTime and a fixed
			// suffix, in that order. The page size in param[2] and the one in the hash must stay
			// the same value.
			String[][] param = new String[7][2];
			param[0][0] = "memberId";
			param[0][1] = UserInfo.getInstance().getMemberId();
			param[1][0] = "resend";
			param[1][1] = resend;
			param[2][0] = "pcnt";
			param[2][1] = "20";
			param[3][0] = "operTime";
			param[3][1] = operTime;
			param[4][0] = "shareSessionId";
			param[4][1] = HttpHelper.getInstance().getSession();
			param[5][0] = "tokenId";
			param[5][1] = HttpHelper.getInstance().getTokenId();
			param[6][0] = "checkValue";
			param[6][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId()
					+ resend + "20" + operTime + "YOUR_SIGN_SALT");

			String HttpStr = getHttpString(param);

			sendAsyncHttpRequest(NetworkManager.NOTICE_INQUIRE, HttpStr, "get",
					mHandler, NetworkNumber.NOTICE_INQUIRE, 20000);
		}
	}

	/**
	 * 对接结果的处理
	 */
	@Override
	public void onExchange(HashMap<String, String> objJson, int num) {

		super.onExchange(objJson, num);

		// Response fields are read from _jsonData after the base-class handling. A null value
		// skips all parsing, and no message 0 is posted from here.
		if (_jsonData != null) {
			resend = _jsonData.get("resend");
			endFlag = _jsonData.get("endFlag");
			if ("1".equals(endFlag)) {
				lvNoticeList.removeFooterView(footer);
			} else if ("0".equals(endFlag) && lvNoticeList.getFooterViewsCount() == 0) {
				lvNoticeList.addFooterView(footer);
			}
			try {
				JSONArray jsonArr = new JSONArray(_jsonData.get("infoList"));
				// The empty-list tip reflects only the latest page, so an empty later page shows
				// it even when earlier items are listed.
				if (jsonArr.length() == 0) {
					tvTip.setVisibility(View.VISIBLE);
				} else {
					tvTip.setVisibility(View.INVISIBLE);
				}
				for (int i = 0; i < jsonArr.length(); i++) {
					JSONObject jsonObj = jsonArr.optJSONObject(i);

					NoticeEntity entity = new NoticeEntity();

					entity.bulletinId = jsonObj.optString("bullId");

					String temp = jsonObj.optString("bullSdate");
					// bullSdate is taken as year, month and day digits and rewritten with dashes,
					// e.g. "YYYYMMDD" becomes "YYYY-MM-DD". A value shorter than six characters
					// makes substring throw, which the JSONException catch does not cover.
					temp = temp.substring(0, 4) + "-" + temp.substring(4, 6)
							+ "-" + temp.substring(6);
					entity.date = temp;

					temp = jsonObj.optString("bullTitle");
					entity.title = temp;

					// The stored flag is keyed by bulletin id; a missing key gives false, so
					// unseen items show as unread.
					entity.ifRead = spu.getSharedBoolean(entity.bulletinId,
							false);

					mDataList.add(entity);
				} // for循环的结束
				// Clears the whole per-user store, including "readAll", once this page's flags
				// have been read. From then on, read state lives in the entities until a tap or
				// calculateFlag writes it back, and a later page reads its flags from the emptied
				// store.
				spu.clearAll();
				// Lets MyHandler attach or refresh the adapter and dismiss the dialog.
				mHandler.sendEmptyMessage(0);

			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 消息机制
	 * 
	 */
	static class MyHandler extends Handler {

		/**
		 * A weak reference, so a pending message does not keep a closed activity alive; messages
		 * arriving after it is collected are dropped.
		 */
		private WeakReference<NoticeActivity> mOuter;

		public MyHandler(NoticeActivity activity) {
			mOuter = new WeakReference<NoticeActivity>(activity);
		}

		@Override
		public void handleMessage(Message msg) {

			NoticeActivity activity = mOuter.get();
			if (null != activity) {
				// Every message dismisses the progress dialog, whether it carries data, a refresh
				// flag or an error text.
				activity.dialogDismiss();
				switch (msg.what) {
					case 0: {
						// The adapter is created on the first message 0 and wraps mDataList
						// itself, so later pages appended to that list only need
						// notifyDataSetChanged.
						if (activity.adapter == null) {
							activity.adapter = new NoticeListAdapter(activity,
									activity.mDataList);
							activity.lvNoticeList.setAdapter(activity.adapter);
						} else {
							activity.adapter.notifyDataSetChanged();
						}
						break;
					}
					case 111: {
						activity.ifRefresh = true;
						break;
					}
					case NetworkNumber.COMMON_FLAG: {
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
