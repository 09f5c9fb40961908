/*
 * Shows an update prompt whose update-now button stays locked behind a countdown before it opens
 * the download link in a browser. The constructor reads the download URL, detail text, wait time
 * and force flag from the info map. onCreate builds the views and either shows a notice-only
 * layout for a negative wait or starts the countdown on the handler. The handler advances the
 * progress bar every 25 ms and, once the wait has passed, rewires the update button to
 * openUrlConn. A forced update hides the later button or, in notice mode, makes the confirm button
 * end the process.
 */
package com.selrelia.android.supay.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selrelia.android.supay.activity.R;

import java.util.Map;
import java.util.Random;

public class UpdateDialog extends Dialog implements android.view.View.OnClickListener{
	
	/**
	 * dialog上下文信息
	 */
	private Context context;
	/**
	 * 更新地址
	 */
	private String updateUrl ;
	/**
	 * 更新等待时间
	 */
	private int waitSecond ;
	/**
	 * 更新内容详情
	 */
	private String updateDetail;
	/**
	 * 是否强制更新
	 */
	private boolean isForce;
	
	/**
	 * 立即更新按钮
	 */
	private Button btn_updateNow;
	
	/**
	 * 稍后再说按钮
	 */
	private Button btn_updateLater;
	/**
	 * 进度条
	 */
	private ProgressBar progressBar;
	/**
	 * 显示更新详情的TextView
	 */
	private TextView tv_updateDetail;
	
	/**
	 * 标题textview
	 */
	private TextView tv_uptitle;
	/**
	 * 立即更新layout
	 */
	private RelativeLayout layout_updatenow;
	
	/**
	 * 进度条进度
	 */
	private int progressNum  ;
	
	private int layoutRes ;
	
	public UpdateDialog(Context context) {
		super(context);
		this.context = context;
	}
	
	public UpdateDialog(Context context , int layoutRes) {
		super(context);
		this.context = context;
		this.layoutRes = layoutRes;
	}
	
	public UpdateDialog(Context context, int theme , int layoutRes , Map<String , Object> update_Info) {
		super(context);
		this.context = context;
		this.layoutRes = layoutRes;
		//隐藏dialog标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		//设置dialog窗口透明
		getWindow().setBackgroundDrawableResource(android.R.color.transparent);
		getWindow().setWindowAnimations(android.R.style.Animation_Dialog);

		if(null != update_Info){
			this.updateUrl = (String)update_Info.get("downloadUrl");
			this.updateDetail = (String) update_Info.get("updateDetail");
			// Wait values may arrive as numbers or decimal strings; only the text before any dot
			// is parsed, so 12.0 becomes 12.
			if(update_Info.get("waitSecond") != null && !TextUtils.isEmpty(String.valueOf(update_Info.get("waitSecond")))){
				String SecondStr = String.valueOf(update_Info.get("waitSecond"));
				if(SecondStr.contains(".")){
					this.waitSecond = Integer.parseInt(SecondStr.substring(0,SecondStr.indexOf(".")));
				}else{
					this.waitSecond = Integer.parseInt(String.valueOf(update_Info.get("waitSecond"))) ;
				}
				// Positive waits are clamped: 1 to 5 becomes 5, and above 5 a random value from 6
				// up to the given wait is picked. For example, 12 gives nextInt(7) + 6, so 6 to
				// 12. A wait that is zero, negative or missing stays as read.
				if (waitSecond > 0 && waitSecond <= 5){
					waitSecond = 5;
				}else if (waitSecond > 5){
					Random random = new Random();
					waitSecond = random.nextInt(waitSecond - 5) + 6;
				}
			}
			// A missing flag becomes the string null and parses to false.
			this.isForce = Boolean.parseBoolean(String.valueOf(update_Info.get("isForce")));
			if (isForce){
				setCancelable(false);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.updatedialog);
		btn_updateNow = findViewById(R.id.btn_updatenow);
		btn_updateLater = findViewById(R.id.btn_updatelater);
		progressBar = findViewById(R.id.progressBar) ;
		tv_updateDetail = findViewById(R.id.tv_updatedetail);
		tv_uptitle = findViewById(R.id.tv_uptitle);
		layout_updatenow = findViewById(R.id.layout_updatenow);
		btn_updateNow.setOnClickListener(this);
		btn_updateLater.setOnClickListener(this);
		tv_updateDetail.setText(updateDetail);
        //根据等待时间waitSecond来判断是否显示立即更新按钮
        if(waitSecond < 0 ){
        	// In this mode the title and the later button are relabeled, and the later button is
        	// the only way out.
        	layout_updatenow.setVisibility(View.GONE);
        	tv_uptitle.setText("提示");
        	btn_updateLater.setText("确定");
        	if (isForce){
        		btn_updateLater.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Process.killProcess(Process.myPid());
						System.exit(0);
					}
				});
			}
        }else {
        	if(isForce){
        		btn_updateLater.setVisibility(View.GONE);
        	}
        	// Each tick adds 50 every 25 ms, which is 2000 units per second, so the maximum
        	// matches waitSecond seconds; 6 seconds gives 12000, reached after 240 ticks.
        	progressBar.setMax(waitSecond*2000);
			handler.sendEmptyMessage(291);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_updatenow:
			// Resets the countdown to zero and runs it again from the start.
			progressNum = 0 ;
			handler.sendEmptyMessage(291);
			break;
		case R.id.btn_updatelater:
			dismiss();
			break;
		default:
			break;
		}
	}
	
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 倒计时
			case 291:
				btn_updateNow.setClickable(false);
				progressBar.setProgress(progressNum += 50);
				if(progressNum < waitSecond*2000){
					// Counts the remaining whole seconds; for example, a wait of 6 at progress
					// 3050 shows 5s.
					int tempSecond = waitSecond - progressNum/2000;
					if (!btn_updateNow.getText().toString().equals(""+tempSecond)) {
						btn_updateNow.setText(tempSecond+"s");
					}
					handler.sendEmptyMessageDelayed(291, 25);
				} else {
					if(progressNum >= waitSecond){ //满足等待时间，更新标记为可立即更新。
						handler.sendEmptyMessage(801);
					}
				}
				break;
			// 倒计时结束
			case 801:
				btn_updateNow.setText("立即更新");
				btn_updateNow.setClickable(true);
				btn_updateNow.setBackgroundResource(R.drawable.selector_btn_bg);
				// Replacing the listener means later taps open the URL directly instead of
				// reaching onClick.
				btn_updateNow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						openUrlConn(updateUrl);
					}
				});
				break;
			default:
				break;
			}
		};
	};
	
	/**
	 * 调用浏览器下载新版本SuPay客户端 
	 * @param updateUrl
	 */
	public void openUrlConn(String updateUrl){
    	 Intent intent = new Intent();
         intent.setAction("android.intent.action.VIEW");
         if(!TextUtils.isEmpty(updateUrl)){
        	 Uri content_url = Uri.parse(updateUrl.startsWith("http") ? updateUrl : "http://" + updateUrl);
        	 intent.setData(content_url);
        	 this.getContext().startActivity(intent);
         }
	}
}
