/*
 * Shows a six-slot password entry: a SafeEditView sits under an image strip that draws one filled
 * slot per typed character. Touches on the image are passed to the input view. When the sixth
 * character arrives and the network is up, the text goes back to the calling activity and the
 * screen closes. Back and top-bar back close it with no data.
 */
package com.selrelia.android.supay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;

import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.Utils;
import com.calmeza.safeinputlib.SafeEditView;

/**
 * 原生密码键盘界面
 */
public class NativePassInputActivity extends BaseActivity {

	// 安控控件
	private ImageView imageIv;

	private SafeEditView setPassEt;

	// 密码框外边距(dp)
	public final static int Left = 25;

	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_native_passinput);
		inintView();
		inint();
		PostbeUtils.sendPostbe("9000082", null);
	}

	private void inintView() {
		setupTopBaseView(getResources().getString(R.string.passinput_title),true);
		// Each of the six slots is square: the width minus both side margins, divided by six. If
		// dip2px gives 75 on a 1080-pixel-wide display, the height is (1080 - 150) / 6 = 155
		// pixels.
		int Width = getWindowManager().getDefaultDisplay().getWidth();
		int margin = Utils.dip2px(this, Left);
		int height = (Width - margin*2)/6;
		TableLayout.LayoutParams vipLayoutParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, height);
		vipLayoutParams.setMargins(margin, margin, margin, 0);
		RelativeLayout reLayout = findViewById(R.id.re_pass);
		reLayout.setLayoutParams(vipLayoutParams);
		
		imageIv = findViewById(R.id.img_hide);
		setPassEt = findViewById(R.id.setPass);

		// 覆盖在输入框上的图片把触摸事件转给输入框
		imageIv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				setPassEt.onTouchEvent(event);
				// Returning true consumes the event, so the image never handles it and the input
				// view receives every gesture, including the tap that focuses it.
				return true;
			}
		});

		setPassEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				
				// Only the length is used: each length from 0 to 6 picks the image with that many
				// filled slots, and lengths above 6 change nothing.
				switch (s.length()) {
				case 0:
					imageIv.setImageResource(R.drawable.bg_vip_password);
					break;
				case 1:
					imageIv.setImageResource(R.drawable.bg_vip_password1);
					break;
				case 2:
					imageIv.setImageResource(R.drawable.bg_vip_password2);
					break;
				case 3:
					imageIv.setImageResource(R.drawable.bg_vip_password3);
					break;
				case 4:
					imageIv.setImageResource(R.drawable.bg_vip_password4);
					break;
				case 5:
					imageIv.setImageResource(R.drawable.bg_vip_password5);
					break;
				case 6:
					imageIv.setImageResource(R.drawable.bg_vip_password6);
					// If openWeb returns early for lack of network, the screen stays open with six
					// characters and submits again only when the length comes back to 6.
					openWeb(setPassEt.getText1());
					break;

				default:
					break;
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * 启动其他组件和需要的初始化
	 */
	private void inint() {
		// openWeb and both back handlers cast mContext to Activity, so it must be set here in
		// onCreate before any input or back press.
		mContext = this;
	}

	// 把输入的密码回传给调用页面
	private void openWeb(String psw) {
		
		if (!NetworkHelper.isNetworkConnect(NativePassInputActivity.this)) {
			showToast(NativePassInputActivity.this,"网络无法连接", 2000);
			return;
		}

		Intent data = new Intent();
		data.putExtra("password", psw);
		
		((Activity)mContext).setResult(0, data);
		finish();
	}
	

	/**
	 * 按返回键处理方法
	 */
	@Override
	public void onBackPressed() {
		
		((Activity)mContext).setResult(0, null);
		finish();
	}
	
	@Override
	protected void backClick() {
		
		((Activity)mContext).setResult(0, null);
		finish();
	}
}
