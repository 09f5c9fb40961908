/*
 * Full-screen, animated popup that shows a list of strings through the app's own BluetoothAdapter
 * list adapter. The caller supplies the row click handler and the reset button handler, and calls
 * notifyDataCahnged after changing the list so rows are rebuilt. Touches reaching the root view
 * and the back key dismiss it.
 */
package com.selrelia.android.supay.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.adapter.BluetoothAdapter;

import java.util.List;

public class BottomPopMenu extends PopupWindow {

	private ListView myListView;
	private Context mycontext;

	private List<String> infoList;
	/**
	 * The app's list adapter class, not android.bluetooth.BluetoothAdapter.
	 */
	private BluetoothAdapter myadapter;
	private Button btnReset; // 刷新按钮
	
	/**
	 * Stored for callers; nothing in this class reads it.
	 */
	private int macineType;
	

	public BottomPopMenu(Context context) {
		super(context);

	}

	public BottomPopMenu(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	/**
	 * contentView must contain bluetoothlistview and resetBt; the list object is handed to the
	 * adapter as given.
	 */
	public BottomPopMenu(Context _context, View contentView, View.OnClickListener onClickListener,AdapterView.OnItemClickListener _onItemSelectedListener,
						 List<String> _infoList) {
		super(contentView);

		mycontext = _context;
		infoList = _infoList;

		// 视图控件初始化
		initView(contentView, onClickListener,_onItemSelectedListener);
		// pop窗口设置
		popMenuSet(contentView);

	}

	private void initView(View rootView, View.OnClickListener onClickListener,
			AdapterView.OnItemClickListener _onItemSelectedListener) {
		// 获取设备列表视图
		myListView = rootView.findViewById(R.id.bluetoothlistview);

		myadapter = new BluetoothAdapter(mycontext, infoList);
		// 设置数据适配器
		myListView.setAdapter(myadapter);

		// 给listview设置侦听器
		myListView.setOnItemClickListener(_onItemSelectedListener);

		// 设置刷新按钮的监听器
		btnReset = rootView.findViewById(R.id.resetBt);
		btnReset.setOnClickListener(onClickListener);

	}

	// 弹窗设置
	private void popMenuSet(View menuView) {

		// 窗口宽度设置
		setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 窗口高度设置
		setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
		// 让ppw获取焦点
		setFocusable(true);

		// Enter and exit animations come from the popMenuStyle style resource.
		setAnimationStyle(R.style.popMenuStyle);

		// 触摸弹窗视图时关闭
		menuView.setFocusableInTouchMode(true);
		menuView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				BottomPopMenu.this.dismiss();
				// Consumes every touch reaching the root view and dismisses on the first one.
				return true;
			}
		});

		// 点击主界面键盘返回键
		menuView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					BottomPopMenu.this.dismiss();
				}
				// All keys are consumed while focused; only back dismisses.
				return true;
			}
		});

	}

	public void notifyDataCahnged() {
		// Tells the adapter its data changed so visible rows redraw.
		myadapter.notifyDataSetChanged();
	}

	public BluetoothAdapter getAdapter() {
		return myadapter;
	}

	public int getMacineType() {
		return macineType;
	}

	public void setMacineType(int macineType) {
		this.macineType = macineType;
	}
	
	
}
