/*
 * Lists the user's bound payment cards in a SlideListview. A row can be slid open to show a delete
 * control that sends a delete request. Cards whose bindType is "10" are taken out of the list and
 * shown in the lyItem view of the inflated layout. mPayList is the adapter's backing list and is
 * changed in place by listDataDeal and by successful deletes. onCreateView returns only the
 * detached list view, and onActivityCreated must run before refresh, because that is where the
 * adapter is created. The list height is set by hand from the measured height of lyItem times the
 * row count.
 */
package com.selrelia.android.supay.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.activity.AddBankCardActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.entity.PayCardEntity;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.view.SlideListview;
import com.selrelia.android.supay.view.SlideView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class HaveBindCardFragment extends BaseFragment implements SlideView.OnSlideListener {

	private View v;

	private MyHandler mHandler;// 自定义handle

	private Context mContext;

	/**
	 * -1 means no delete is pending; reqDeleteCard sets the row index and onExchange consumes it.
	 */
	private int mPosition = -1;

	private ArrayList<PayCardEntity> mPayList;
	
	private SlideListAdapter adapter;

	/**
	 * Remembers the one row left slid open, so that sliding another row closes it.
	 */
	private SlideView mLastSlideViewWithStatusOn;

	public HaveBindCardFragment() {
		// Starts with an empty list; refresh supplies the cards later.
		this(new ArrayList<PayCardEntity>()); // 系统重建时列表为空，MyBankCardActivity 重新请求后替换
	}
	
	public HaveBindCardFragment(ArrayList<PayCardEntity> payList) {
		mPayList = payList;
		mHandler = new MyHandler(this);
	}

	static class MyHandler extends Handler {

		/**
		 * Held weakly so a queued message does not keep the fragment reachable; if it has been
		 * collected, the message is dropped.
		 */
		private WeakReference<HaveBindCardFragment> mOuter;

		public MyHandler(HaveBindCardFragment fragment) {
			mOuter = new WeakReference<HaveBindCardFragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			HaveBindCardFragment outer = mOuter.get();
			if (outer != null) {
				outer.dialogDismiss();
				switch (msg.what) {

				case NetworkNumber.COMMON_FLAG:
					if (null != msg.obj) {
						outer.showToast("" + msg.obj);
					}
					break;
				}
			}
		}
	}
	
	/**
	 * Takes the caller's list as the new backing list, and listDataDeal then removes its bindType
	 * "10" entries in place. Needs the adapter, so it can only be called after onActivityCreated.
	 */
	public void refresh(ArrayList<PayCardEntity> list){
		mPayList = list;
		listDataDeal();
		setListViewHeightBasedOnChildren();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
		super.onExchange(jsonData, netNumber);

		switch (netNumber) {
		case NetworkNumber.DELETE_BIND:// 删除绑卡
			// Deletes only when a request was started from this fragment. For example, removing
			// position 2 of 5 cards leaves 4, and the height is recomputed before the adapter is
			// notified.
			if (-1 != mPosition) {
				dialogDismiss();
				mPayList.remove(mPosition);
				setListViewHeightBasedOnChildren();
				adapter.notifyDataSetChanged();
				mPosition = -1;
			}
			break;
		}
	}

	private RelativeLayout rlAddCard;
	private LinearLayout lyItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.activity_bank_card, container, false);
		listview = v.findViewById(android.R.id.list);
		rlAddCard = v.findViewById(R.id.rl_card_add);
		lyItem = v.findViewById(R.id.ly_card_encash);
		listDataDeal();
		((ViewGroup) v).removeView(listview); // MyBankCardActivity hosts the list; its own page shows the rest
		// The list is detached from its inflated parent before being returned, since a view cannot
		// have two parents; lyItem and rlAddCard stay in the detached layout.
		return listview;
	}
	
	private void listDataDeal(){
		// After a removal, i-- makes the element that shifted into index i get checked too. For
		// [A(10), B], A is removed at 0, i becomes -1 and then 0, and B is examined.
		for (int i = 0; i < mPayList.size(); i++) {
			PayCardEntity entity = mPayList.get(i);
			if("10".equals(entity.bindType)){
				lyItem.setVisibility(View.VISIBLE);
				TextView tvEName = v.findViewById(R.id.tv_card_ename);
				TextView tvInfo = v.findViewById(R.id.tv_card_einfo);
				tvEName.setText(entity.bankName);
				// Shows the last four characters of cardId, which must be at least four long or
				// substring throws. If several cards have type "10", the last one processed stays
				// on screen.
				tvInfo.setText(entity.bankInfo+" 尾号"+entity.cardId.substring(entity.cardId.length()-4,entity.cardId.length()));
				mPayList.remove(i);
				i--;
			}
		}
	}
	
	/**
	 * Measures lyItem with no constraints and uses its height as the height of every list row.
	 */
	private int getHeight(){
		int w = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);  
		int h = View.MeasureSpec.makeMeasureSpec(0,  View.MeasureSpec.UNSPECIFIED);   
		lyItem.measure(w, h);
		return lyItem.getMeasuredHeight();
	}
	
	private void setListViewHeightBasedOnChildren() {
		// For example, a row height of 120, a divider of 2 and 3 cards give (120+2)*3 = 366; an
		// empty list gives 0.
		int totalHeight = (getHeight() + listview.getDividerHeight()) * mPayList.size();
		ViewGroup.LayoutParams params = listview.getLayoutParams();
		params.height = totalHeight;
		listview.setLayoutParams(params);
	}
	

	private SlideListview listview;
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The application context is used for inflating rows and for toasts, so it stays valid
		// while the adapter lives.
		mContext = getActivity().getApplicationContext();
		adapter = new SlideListAdapter(this);
		rlAddCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, AddBankCardActivity.class);
				startActivity(intent);
				
			}
		});
		setListViewHeightBasedOnChildren();
		listview.setAdapter(adapter);
	}

	private class SlideListAdapter extends BaseAdapter {

		private SlideView.OnSlideListener mOnSlideListener;

		public SlideListAdapter(SlideView.OnSlideListener onSlideListener) {
			mOnSlideListener = onSlideListener;
		}

		@Override
		public int getCount() {
			return mPayList.size();
		}

		@Override
		public Object getItem(int position) {
			return mPayList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Recycled views are always SlideViews created below, so the cast holds.
			SlideView slideView = (SlideView) convertView;
			PayCardEntity item = mPayList.get(position);
			ViewHolder holder;
			if (slideView == null) {
				holder = new ViewHolder();
				View v = LayoutInflater.from(mContext).inflate(
						R.layout.item_paycard_list, null);
				slideView = new SlideView(mContext);
				slideView.setContentView(v);

				holder.tvBankName = slideView
						.findViewById(R.id.tv_mycard_name);
				holder.tvBankInfo = slideView
						.findViewById(R.id.tv_mycard_info);
				holder.vHolder = slideView
						.findViewById(R.id.rl_holder);

				slideView.setOnSlideListener(mOnSlideListener);
				slideView.setTag(holder);

			} else {
				holder = (ViewHolder) slideView.getTag();
			}

			// The entity keeps its current slide view, and shrink closes a recycled row that may
			// still be open from an earlier item.
			item.slideview = slideView;
			item.slideview.shrink();

			holder.tvBankName.setText(item.bankName);
			holder.tvBankInfo.setText(item.bankInfo+" 尾号"+item.cardId.substring(item.cardId.length()-4,item.cardId.length()));

			// A new listener on each bind captures this row's position, so a recycled view deletes
			// the card it currently shows.
			holder.vHolder.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					reqDeleteCard(position);
				}
			});
			return slideView;
		}

		final class ViewHolder {
			TextView tvBankName;
			TextView tvBankInfo;
			ViewGroup vHolder;
		}
		
		private void reqDeleteCard(int position) {
			if (!NetworkHelper.isNetworkConnect(mContext)) {// 判断网络是否连接
				Toast.makeText(mContext,
						mContext.getString(R.string.err_unconnect), Toast.LENGTH_SHORT).show();
			} else {
				// Saved before sending so onExchange knows which row to remove. A second delete
				// started before the reply overwrites it.
				mPosition = position;
				dialogRemind("正在请求，请稍后", false);
				MD5Hash md5 = new MD5Hash();

				String[][] array = new String[6][2];
				array[0][0] = "cardId";
				array[0][1] = mPayList.get(position).cardId;
				array[1][0] = "cardSeqNo";
				array[1][1] = mPayList.get(position).cardSeqNo;						
				array[2][0] = "memberId";
				array[2][1] = UserInfo.getInstance().getMemberId();

				array[3][0] = "shareSessionId";
				array[3][1] = HttpHelper.getInstance().getSession();

				array[4][0] = "tokenId";
				array[4][1] = HttpHelper.getInstance().getTokenId();
				
				array[5][0] = "checkValue";

				
				// The check value is the MD5 of cardId, cardSeqNo and memberId in that order,
				// followed by a fixed suffix.
				array[5][1] = md5.getMD5ofStr(array[0][1] + array[1][1]
						+ array[2][1] + "YOUR_CHECK_SALT");

				String reqStr = getHttpString(array);

				// GET with a 20000 ms timeout; the reply goes to onExchange as DELETE_BIND, and
				// mHandler gets the COMMON_FLAG messages.
				sendAsyncHttpRequest(NetworkManager.DELETE_BIND, reqStr,
						"get", mHandler, NetworkNumber.DELETE_BIND, 20000);

			}
		}

	}

	@Override
	public void onSlide(View view, int status) {
		// Closes the previously open row when a different row slides; the tracked row changes only
		// when the new status is SLIDE_STATUS_ON.
		if (mLastSlideViewWithStatusOn != null
				&& mLastSlideViewWithStatusOn != view) {
			mLastSlideViewWithStatusOn.shrink();
		}

		// 2 表示滑动展开状态
		if (status == SlideView.SLIDE_STATUS_ON)
			mLastSlideViewWithStatusOn = (SlideView) view;
	}
}
