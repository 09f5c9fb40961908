/*
 * Full-screen popup listing banks from maps read by the keys "bankName" and "bankId". The row
 * whose name equals the current selection shows a tick. Tapping a row passes its name and id to
 * the registered OnBankSelectListener and closes the popup; touches reaching the root view and the
 * back key also close it.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;

import java.util.List;
import java.util.Map;

/**
 * @des 银行列表
 */
public class BankListPPW extends PopupWindow {
    private ListView listview;
    private List<Map<String, String>> banklist;
    private Context mContext;
    /**
     * Currently chosen bank name; must not be null, as getView calls equals on it.
     */
    private String mSelect;

    public BankListPPW(Context context) {
        super(context);
    }


    public BankListPPW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * v is the popup layout and must contain R.id.lv_banklist; the popup is fully set up when the
     * constructor returns.
     */
    public BankListPPW(View v, Context context, String select, List<Map<String, String>> banklist) {
        super(v);
        this.mContext = context;
        this.mSelect = select;
        this.banklist = banklist;
        initView(v);

    }

    private void initView(View v) {

        listview = v.findViewById(R.id.lv_banklist);
        BanklistAdapter adapter = new BanklistAdapter();
        listview.setAdapter(adapter);

        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // mListener must be set through setOnBankSelectListener before the first click.
                mListener.onBankSelect(banklist.get(position).get("bankName"), banklist.get(position).get("bankId"));
                BankListPPW.this.dismiss();
            }
        });

        ppwSetting(v);

    }

    private void ppwSetting(View v) {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        // Both dimensions match the parent so the root view covers the screen and receives the
        // dismissing touches.
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //让点击pop以外的空白取消pop
        setFocusable(true);
        //触摸弹窗视图时关闭
        v.setFocusableInTouchMode(true);
        // Returns true, consuming every touch that reaches the root view, and dismisses on the
        // first one.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BankListPPW.this.dismiss();

                return true;
            }
        });

        //点击主界面键盘返回键
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning true for every key consumes all keys while the popup has focus; only
                // back dismisses it.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    BankListPPW.this.dismiss();
                }
                return true;
            }
        });
    }

    /**
     * Adapter over banklist; positions double as item ids.
     */
    class BanklistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return banklist.size();
        }

        @Override
        public Object getItem(int position) {
            return banklist.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holde;
            // Rows are inflated once and reused; the ViewHolder stored in the tag avoids repeated
            // findViewById.
            if (convertView == null) {
                holde = new ViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_bank_list, null);
                holde.tvBankName = convertView.findViewById(R.id.tv_bank_name);
                holde.ivTick = convertView.findViewById(R.id.iv_bank_tick);
                //将viewholder和view绑定
                convertView.setTag(holde);
            } else {
                //取出已经保存的viewholder
                holde = (ViewHolder) convertView.getTag();
            }
            holde.tvBankName.setText(banklist.get(position).get("bankName"));

            // INVISIBLE rather than GONE keeps the tick's space, so names line up on ticked and
            // unticked rows.
            if (mSelect.equals(banklist.get(position).get("bankName"))) {
                holde.ivTick.setVisibility(View.VISIBLE);
            } else {
                holde.ivTick.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }

    final class ViewHolder {

        TextView tvBankName;

        ImageView ivTick;
    }

    /**
     * Only one callback is held; a later call replaces the earlier one.
     */
    public void setOnBankSelectListener(OnBankSelectListener listener) {
        this.mListener = listener;
    }

    private OnBankSelectListener mListener;

    public interface OnBankSelectListener {
        public void onBankSelect(String str, String bankId);
    }
}
