package com.calmeza.safeinputlib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

/**
 * An EditText that, on a tap, hides the system soft keyboard and shows a SafeKeyboard instead. The
 * SafeKeyboard is created on first use and kept afterwards, and pwd holds the keyboard's text
 * between focus sessions.
 */
public class SafeEditView extends EditText {

	private Context mContext;
	
	private SafeKeyboard mKeyboard;

	private SafeEditView mIstance;

	/**
	 * Set by onTouchEvent on ACTION_UP and reset by whichever of the click or focus listener runs
	 * first, so only a touch opens the keyboard, and only once per tap.
	 */
	private boolean isClick = false;

	/**
	 * Whether characters are displayed unmasked; passed to a newly created SafeKeyboard and
	 * forwarded by setKeyShow.
	 */
	private boolean isShow = false;

	//默认在没有安全控件前，密码是需要隐藏的
	private boolean isPassWordType;

	/**
	 * Passed to the SafeKeyboard constructor, then refreshed from the keyboard's text whenever it
	 * hides or focus leaves; a null result is stored as empty.
	 */
	private String pwd = "";

	public SafeEditView(Context context) {
		super(context);
		init(context);
	}

	public SafeEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SafeEditView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	protected void init(Context context) {
		this.mContext = context;
		this.mIstance = this;
		setOnTouchListen();
		// Read once from the input type set at construction, so a later setInputType call does not
		// update isPassWordType.
		int inputtype = getInputType();
		if((inputtype & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0){ //判断为密码类型输入，则直接给isPassWordType 赋值true；
			isPassWordType = true;
		}
	}
	
	/**
	 * Reads the keyboard's text rather than the field's, so it returns empty until a tap has
	 * created the keyboard.
	 */
	public String getText1(){
		return mKeyboard!=null?mKeyboard.getText():"";
	}
	
	
	/**
	 * Showing copies the keyboard's text into the field and displays it plainly; hiding applies
	 * the password mask. Either way the cursor then moves to the end.
	 */
	public void setKeyShow(boolean isshow){
		this.isShow = isshow;
		if(isshow){ //展示
			if(mKeyboard==null){
				setText("");
			}else{
				setText(mKeyboard.getText());
			}
			setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		}else{ //隐藏
			setTransformationMethod(PasswordTransformationMethod.getInstance());
		}
		if(mKeyboard!=null){
			mKeyboard.setShowKey(isshow);
		}
		setSelection(getText().length());
	}
	
	/**
	 * Resets both the cached pwd and the keyboard's own buffer, so no earlier input survives.
	 */
	public void clear(){
		pwd = "";
		if(mKeyboard!=null){
			mKeyboard.clear();
		}
		setText("");
	}

	private void setOnTouchListen() {
		setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The click and focus listeners run the same sequence, and the first to see
				// isClick clears it, so a tap that both focuses and clicks opens the keyboard
				// once.
				if (isClick) {
					isClick = false;
					// Acts only when the keyboard is absent or not shown.
					if (mKeyboard == null
							|| mKeyboard.getKeyboardView().getVisibility() == View.GONE
							|| mKeyboard.getKeyboardView().getVisibility() == View.INVISIBLE) {
						// A null window token means the view is detached, so the system keyboard
						// is left alone.
						if (mIstance.getWindowToken() != null) {
							InputMethodManager imm = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mIstance.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						if (isPassWordType) { //隐藏密码
							mIstance.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}
						if (mKeyboard == null) {
							// The view's Context must be an Activity, or this cast throws
							// ClassCastException.
							mKeyboard = new SafeKeyboard((Activity) mContext,
									mIstance,pwd,isShow);
							if (isShow) {
								setTransformationMethod(HideReturnsTransformationMethod
										.getInstance());
							} else {
								setTransformationMethod(PasswordTransformationMethod
										.getInstance());
							}
							
						}
						mKeyboard.showKeyboard();
						setSelection(getText().length());
					}
				}
			}
		});

		setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus && isClick) {
					isClick = false;
					if (mKeyboard == null
							|| mKeyboard.getKeyboardView().getVisibility() == View.GONE
							|| mKeyboard.getKeyboardView().getVisibility() == View.INVISIBLE) {
						if (mIstance.getWindowToken() != null) {
							InputMethodManager imm = (InputMethodManager) getContext()
									.getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(mIstance.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						}
						if (isPassWordType) { //隐藏密码
							mIstance.setTransformationMethod(PasswordTransformationMethod
									.getInstance());
						}
						if (mKeyboard == null) {
							mKeyboard = new SafeKeyboard((Activity) mContext,
									mIstance, pwd ,isShow);
							if (isShow) {
								setTransformationMethod(HideReturnsTransformationMethod
										.getInstance());
							} else {
								setTransformationMethod(PasswordTransformationMethod
										.getInstance());
							}
						}
						mKeyboard.showKeyboard();
						setSelection(getText().length());
					}
				}else{
					// On focus loss, or on focus gained without a preceding tap, saves the
					// keyboard's current text into pwd.
					if(mKeyboard!=null){
						pwd = mKeyboard.getText();
						if(pwd==null){
							pwd = "";
						}
					}
				}
			}
		});

		setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Back closes a visible safe keyboard and consumes the event; otherwise false lets
				// back keep its usual behaviour.
				if (keyCode == KeyEvent.KEYCODE_BACK && mKeyboard != null) {
					int visibility = mKeyboard.getKeyboardView()
							.getVisibility();
					if (visibility == View.VISIBLE) {
						mKeyboard.hideKeyboard();
						pwd = mKeyboard.getText();
						if(pwd==null){
							pwd = "";
						}
						return true;
					}
				}
				return false;
			}
		});
		setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				return false;
			}
		});
		// Blocks long press, so the selection and paste menu cannot open.
		setLongClickable(false);
	}

	/**
	 * 失去焦点时关闭键盘并保存输入内容
	 */
	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		// Unlike the listener's else branch, losing focus here also hides the keyboard before
		// saving its text.
		if(!focused && mKeyboard != null){
			mKeyboard.hideKeyboard();
			pwd = mKeyboard.getText();
			if(pwd==null){
				pwd = "";
			}
		}
	}

	/**
	 * 关闭键盘布局
	 */
	public void hideKeyboard() {
		if (mKeyboard != null) {
			mKeyboard.hideKeyboard();
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// While the safe keyboard is visible, touches never reach EditText, so the cursor and
		// click handling are frozen.
		if (mKeyboard == null
				|| mKeyboard.getKeyboardView().getVisibility() != View.VISIBLE) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_UP:
				// Flags the gesture as a tap before super.onTouchEvent, so the click or focus
				// listener it triggers can open the keyboard.
				isClick = true;
				break;
			}
			super.onTouchEvent(event);
			// Hides any system keyboard that super.onTouchEvent may have raised.
			if (getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getContext()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(getWindowToken(), 0);
			}
		}
		// Every touch event is consumed, whichever branch ran.
		return true;
	}

}
