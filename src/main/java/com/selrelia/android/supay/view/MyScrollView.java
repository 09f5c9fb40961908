/*
 * ScrollView that hides the soft keyboard on every touch it handles, then scrolls as usual. It
 * must be built with an Activity context, since both constructors cast it.
 */
package com.selrelia.android.supay.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ScrollView;

public class MyScrollView extends ScrollView {

	private Activity mContext;

	public MyScrollView(Context context) {
		super(context);
		mContext = (Activity) context;

	}

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = (Activity) context;

	}

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		hideSoftInput(mContext);

		// Hiding happens first, then normal scroll handling runs unchanged.
		return super.onTouchEvent(ev);

	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {

		super.onScrollChanged(l, t, oldl, oldt);

	}

	/**
	 * 隐藏的虚拟键盘
	 *
	 * @param mContext
	 */
	private void hideSoftInput(Activity mContext) {
		if (mContext == null) {
			return;
		}
		// Any exception, such as having no focused view, is swallowed and the keyboard stays as it
		// is.
		try {
			InputMethodManager imManager = (InputMethodManager) mContext.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
			// HIDE_NOT_ALWAYS leaves a keyboard that was opened with SHOW_FORCED.
			imManager.hideSoftInputFromWindow(mContext.getCurrentFocus().getApplicationWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);

		} catch (Exception e) {

		}
	}

}
