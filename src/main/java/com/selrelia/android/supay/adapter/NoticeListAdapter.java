/*
 * Shows notices in a ListView, each row with title, date and a red dot while unread. Rows reuse
 * convertView, and a ViewHolder in its tag keeps the views, so findViewById runs only when a row
 * is first inflated. The list is held by reference, so changes made to it appear after
 * notifyDataSetChanged.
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
import com.selrelia.android.supay.entity.NoticeEntity;

import java.util.List;

/**
 * 公告列表：标题、日期和未读标记
 */
public class NoticeListAdapter extends BaseAdapter {

    private Context mContext;

    private List<NoticeEntity> mList;

    public NoticeListAdapter(Context context, List<NoticeEntity> list) {
        this.mContext = context;
        this.mList = list;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow list order and are not tied to a notice.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            // Inflating with parent and false gives the row the ListView's layout params without
            // attaching it; the ListView attaches rows itself.
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_notice_list, parent, false);
            holder = new ViewHolder();
            holder.tvName = convertView.findViewById(R.id.tv_notice_name);
            holder.tvDate = convertView.findViewById(R.id.tv_notice_date);
            holder.ivRead = convertView.findViewById(R.id.iv_notice_read);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        NoticeEntity entity = mList.get(position);
        holder.tvName.setText(entity.title);
        holder.tvDate.setText(entity.date);
        // 未读显示红点
        holder.ivRead.setVisibility(entity.ifRead ? View.INVISIBLE : View.VISIBLE);
        return convertView;
    }

    private static class ViewHolder {
        TextView tvName;
        TextView tvDate;
        ImageView ivRead;
    }
}
