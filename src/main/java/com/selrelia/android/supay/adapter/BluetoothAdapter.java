/*
 * Feeds a ListView of Bluetooth entries from a list of strings, using one TextView per row. Row 0
 * is a prompt line: it gets small text in the reminder colour and is reported as disabled, so it
 * cannot be tapped. Every other row shows a device name in larger text. Rows are recycled through
 * a ViewHolder stored as the view's tag.
 */
package com.selrelia.android.supay.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;

import java.util.List;

public class BluetoothAdapter extends BaseAdapter{

	private LayoutInflater layoutinflater;
	private List<String> listItems;
	private Context myContext;
	
	public BluetoothAdapter(Context context, List<String> list){
		layoutinflater = LayoutInflater.from(context);
		// The caller's list is kept by reference, so changes made to it show up after the adapter
		// is notified.
		listItems = list;
		myContext = context;
	}
	
	@Override
	public int getCount() {
		// A null list counts as empty, so the ListView asks for no rows at all.
		if (listItems != null) {
			return listItems.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return listItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = this.layoutinflater.inflate(R.layout.item_bluetooth_listview, null);
			viewHolder.bluetoothName = convertView.findViewById(R.id.bluetoothname);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		String bluetoothName = listItems.get(position);
		viewHolder.bluetoothName.setText(bluetoothName);
		if (position == 0) {
			viewHolder.bluetoothName.setTextSize(10);
			viewHolder.bluetoothName.setTextColor(myContext.getResources().getColor(R.color.bluetooth_remind));
		}else{
			viewHolder.bluetoothName.setTextSize(20);
			viewHolder.bluetoothName.setTextColor(myContext.getResources().getColor(R.color.bluetooth_content));
		}
		return convertView;
	}
	
	/**
	 * 第一项为提示文字，不可点击
	 */
	@Override
    public boolean isEnabled(int position) {
        if(position == 0)
            return false;
        return true;
    }

	private final class ViewHolder {
		TextView bluetoothName;
	}

}
