/*
 * Full-screen popup that shows a string array in a list with no row click handler, so the user can
 * only read it and close it by touching the root view or pressing back.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrelia.android.supay.activity.R;

/**
 * @des 银行列表
 */
public class CreditBankListPPW extends PopupWindow {
    private ListView listview;
    private Context mContext;
    private String[] mData;

    public CreditBankListPPW(Context context) {
        super(context);
    }


    public CreditBankListPPW(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditBankListPPW(View v, Context context, String[] data) {
        super(v);
        this.mContext = context;
        this.mData = data;
        initView(v);

    }

    private void initView(View v) {

        listview = v.findViewById(R.id.lv_banklist);
        // ArrayAdapter given only a layout id needs item_credit_list's root to be a TextView,
        // which shows each entry's toString.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.item_credit_list, mData);
        listview.setAdapter(adapter);
        ppwSetting(v);

    }

    private void ppwSetting(View v) {
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        //让点击pop以外的空白取消pop
        setFocusable(true);
        //触摸弹窗视图时关闭
        v.setFocusableInTouchMode(true);
        // Consumes every touch reaching the root view and dismisses on the first one.
        v.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                CreditBankListPPW.this.dismiss();

                return true;
            }
        });

        //点击主界面键盘返回键
        v.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // All keys are consumed while focused; only back dismisses.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    CreditBankListPPW.this.dismiss();
                }
                return true;
            }
        });
    }
}
