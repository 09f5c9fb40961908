/*
 * Lists payment methods from an array of labels. Each row shows its label and, for the two labels
 * it knows, a matching icon. Row views are recycled through a ViewHolder kept in the view's tag,
 * so each view is inflated and searched only once. getItem and getItemId return the array entry
 * and its position.
 */
package com.selrelia.android.supay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;

public class TradeMethodAdapter extends BaseAdapter{

	private LayoutInflater layoutinflater;
	private String[] methodArray;
	
	public TradeMethodAdapter(Context context, String[] array){
		layoutinflater = LayoutInflater.from(context);
		methodArray = array;
	}
	
	@Override
	public int getCount() {
		// A null array counts as empty, so the list shows no rows.
		if (methodArray != null) {
			return methodArray.length;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return methodArray[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = this.layoutinflater.inflate(R.layout.item_trademethod, null);
			viewHolder.icon = convertView.findViewById(R.id.item_trademethod_img);
			viewHolder.content = convertView.findViewById(R.id.item_trademethod_content);
			viewHolder.selector = convertView.findViewById(R.id.item_trademethod_select);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.content.setText(methodArray[position]);
		// The icon is chosen by exact label text; any other label sets no icon here.
		if ("刷卡支付".equals(methodArray[position])) {
			viewHolder.icon.setImageResource(R.drawable.shuakazhifu);
		}else if ("微信支付".equals(methodArray[position])) {
			viewHolder.icon.setImageResource(R.drawable.weixinzhifu);
		}
		return convertView;
	}

	private final class ViewHolder {
		ImageView icon;
		TextView content;
		ImageView selector;
	}

}
