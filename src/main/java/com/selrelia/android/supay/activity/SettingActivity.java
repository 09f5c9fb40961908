/*
 * Runs the settings screen. It starts a version check as soon as it is created, then handles taps
 * on its rows by sending server checks, opening dialogs or moving to other screens. Replies reach
 * onExchange, which branches on the request number each request was tagged with. Confirmed
 * OK/Cancel dialogs reach dialogOK, which branches on the index passed to showDialogOKCancel. The
 * update fields are written only by a version reply with is_need_update "1", and are read later by
 * the version row click and by dialogOK.
 */
package com.selrelia.android.supay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.R;
import com.selrelia.android.supay.app.AppApplication;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.device.itron.ToolStatic;
import com.selrelia.android.supay.http.HttpClientFactory;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.utils.Utils;
import com.selrelia.android.supay.view.SureToDialingDialog;
import com.selrelia.android.supay.view.UpdateDialog;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends BaseActivity
{
	private LinearLayout linUpdateLoginPass;
	private LinearLayout linUpdatePayPass;
	private LinearLayout linPayFreedom;
	private LinearLayout linUpdateVersion;
	private LinearLayout linAbout;
	private Button       BtnLoginOut;
	
	private LinearLayout linHelp;
	private LinearLayout linDiaHelp;
	
	private Context mContext;
	private TextView tvVersionInfo;
	private TextView tvUserName;
	private ImageView ivFlagVersion,ivFlagClick;
	
	private String versionName;
	/**
	 * Holds "1" when the server reports a newer version. It stays null until a version reply
	 * arrives, and every reader treats any value other than "1" as up to date.
	 */
	private String needUpdate;
	/**
	 * Holds "1" when the update must be forced. It is turned into the string "true" or "false" for
	 * the isForce entry of the update dialog.
	 */
	private String forceUpdate;
	private String tip;
	private String latestVersion;
	/**
	 * The download address opened with ACTION_VIEW by dialogOK indexes 0 and 1.
	 */
	private String updateUrl;
	private String updateDetail;
	/**
	 * Taken from the reply's is_need_delay field and passed unchanged to the update dialog as
	 * waitSecond.
	 */
	private String waitSecond;
	
	private AsyncHttpClient  httpClient;
	private AsyncHttpResponseHandler responseHandler;
	private SharedPrefUtil spu;
	private TextView tvPhone;
	
	/**
	 * Passed as the message target to both request paths. Only COMMON_FLAG is handled here: it
	 * closes the wait dialog and toasts the message text, and other message codes are ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler myHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			switch (msg.what)
			{
			case   NetworkNumber.COMMON_FLAG:
				dialogDismiss();
				showToast((Activity) mContext, (String) msg.obj, 2000);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settting);
		mContext  = this;
		// The version string sent as app_version and shown after "v" in the version row.
		versionName = Utils.getAppInfo(mContext, 0);
		// The request is asynchronous. Its reply updates ivFlagVersion and tvVersionInfo, which
		// are assigned in initView.
		checkUpdate(versionName);
		initView();
	}
	
	@Override
	protected void onResume() 
	{
		super.onResume();
		// Sends this screen's event code on every resume, including when the user returns from
		// screens opened here.
		PostbeUtils.sendPostbe("9000034", null);
	}
	
	private void initView()
	{
		setupTopBaseView("设置", true);
		
		tvVersionInfo    = findViewById(R.id.tv_versioninfo);
		tvPhone          = findViewById(R.id.tv_phone);
		
		linUpdateLoginPass = findViewById(R.id.lin_update_loginpass);
		linUpdatePayPass   = findViewById(R.id.lin_update_paypass);
		linPayFreedom      = findViewById(R.id.lin_pay_freedome);
		linHelp            = findViewById(R.id.lin_help);
		linDiaHelp         = findViewById(R.id.lin_diahelp);
		linUpdateVersion   = findViewById(R.id.lin_update_version);
		linAbout           = findViewById(R.id.lin_about);
		ivFlagVersion      = findViewById(R.id.iv_flag_newversion);
		ivFlagClick        = findViewById(R.id.iv_clickflag);
		BtnLoginOut        = findViewById(R.id.btn_loginout);
		
		linUpdateLoginPass.setOnClickListener(this);
		linUpdatePayPass.setOnClickListener(this);
		linPayFreedom.setOnClickListener(this);
		linHelp.setOnClickListener(this);
		linDiaHelp.setOnClickListener(this);
		linUpdateVersion.setOnClickListener(this);
		linAbout.setOnClickListener(this);
		BtnLoginOut.setOnClickListener(this);
		
		spu = new SharedPrefUtil(mContext, "login_user_phnumber");
		if(spu != null) 
		{
			// An empty or missing stored help number falls back to the formatted number from
			// string resources.
			if (TextUtils.isEmpty(spu.getSharedStr("cs_help_phone"))) 
			{
				tvPhone.setText(Utils.formatPhone(getString(R.string.cshelpphone),mContext));
			}else
			{
				tvPhone.setText(spu.getSharedStr("cs_help_phone"));
			}
		}
	}
	 /** 获取之前保存的客服电话号码 **/
	private String getPreCsPhone(String key)
	{
		// Returns null both when spu is null and when the key has no stored string.
		return (spu != null&&spu.getSharedStr(key)!=null) ? spu.getSharedStr(key) : null;
	}
	
	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.lin_update_loginpass:
			/** 修改登录密码 */
			checkLoginPass();
			
			break;
		case R.id.lin_update_paypass:/** 修改支付密码 */
			// The payment-password check runs only when AuthUtils.hasIdenverfi returns true;
			// otherwise the tap does nothing here.
			if (AuthUtils.hasIdenverfi(mContext))
			{
				checkPayPass();
			}
			break;
		case R.id.lin_pay_freedome:/** 设置支付免密 */
			Toast.makeText(mContext, "支付免密", 3000).show();
			break;
		case R.id.lin_help:
			accessNextPage(HelpWebActivity.class,false);
			break;
		case R.id.lin_update_version:/** 更新版本 */
			// Any value but "1", including null before the version reply arrives, only shows the
			// up-to-date toast.
			if(!"1".equals(needUpdate))
			{
				showToast(this, "已经是最新版本", 2000);
				return;
			}else
			{
				Map<String, Object> datamap = new HashMap<String, Object>();
				datamap.put("downloadUrl", updateUrl);
				datamap.put("updateDetail", updateDetail);
				if (forceUpdate.equals("1")) 
				{
					datamap.put("isForce", "true");
				} else
				{
					datamap.put("isForce", "false");
				}
				datamap.put("waitSecond", waitSecond);
				UpdateDialog dialog = new UpdateDialog(this, R.style.updateDialog,R.layout.updatedialog, datamap);
				dialog.show();
			}
			break;
		case R.id.lin_diahelp:
			Map<String, Object> data = new HashMap<String, Object>();
			// Dials whatever number the screen currently shows, which is either the stored help
			// number or the resource fallback.
			data.put("mobile", ((String) tvPhone.getText()).trim());
			SureToDialingDialog d = new SureToDialingDialog(_activity, data);
			d.show();
			break;
		case R.id.lin_about:/** 关于信息 */
			Toast.makeText(mContext, "点击关于信息", 3000).show();
			break;
		case R.id.btn_loginout:/** 退出登录 */
			// Index 2 routes the OK press to the logout branch of dialogOK.
			showDialogOKCancel(this, "您确定退出当前账户？", "提示", 2, "确定", "取消", true);
			break;
		}
	}

	/** 校验支付密码 **/
	private void checkPayPass()
	{
		// When offline it shows a toast and sends no request, so no wait dialog is left open.
		if (!NetworkHelper.isNetworkConnect(_activity)) 
		{
			showToast(this, getString(R.string.err_unconnect), 2000);
			return;
		}
		HttpHelper.httptag = 1;
		dialogRemind("请稍候。", false);
		MD5Hash md5 = new MD5Hash();
		// Each row is a key/value pair that getHttpString turns into the request string.
		String[][] array = new String[4][2];
		array[0][0] = "memberId";
		array[0][1] =  UserInfo.getInstance().getMemberId();
		array[1][0] = "shareSessionId";
		array[1][1] = HttpHelper.getInstance().getSession();
		array[2][0] = "tokenId";
		array[2][1] = HttpHelper.getInstance().getTokenId();
		array[3][0] = "checkValue";
		// The check value is the MD5 of the member id followed by a fixed suffix.
		array[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "YOUR_CHECK_SALT");
		String reqStr = getHttpString(array);
		// The reply is tagged IS_SET_PWD so onExchange can route it, and it uses the same 20 *
		// 1000 timeout value as the other requests here.
		sendAsyncHttpRequest(NetworkManager.isSetPayPwd, reqStr, "get",myHandler, NetworkNumber.IS_SET_PWD, 20 * 1000);
	}
	
	@Override
	public void dialogOK(int dialogIndex) 
	{
		super.dialogOK(dialogIndex);
		switch (dialogIndex) {
		// Opens the download address and then exits the whole app through AppApplication.
		case 0:/** 打开下载地址并退出应用 */
			Intent update = new Intent();
			update.setAction(Intent.ACTION_VIEW);
			Uri updateUrli1 = Uri.parse(updateUrl);
			update.setData(updateUrli1);
			mContext.startActivity(update);
			AppApplication.getInstance().exit();
			break;
		case 1:/** 打开下载地址 */
			
			Intent updateIntent = new Intent();
			updateIntent.setAction(Intent.ACTION_VIEW);
			Uri updateUrli2 = Uri.parse(updateUrl);
			updateIntent.setData(updateUrli2);
			mContext.startActivity(updateIntent);
			break;
		// Clears the login state, the link info and the password flag, then returns to
		// MainActivity. FLAG_ACTIVITY_CLEAR_TOP finishes any activities above an existing
		// MainActivity in the task.
		case 2:/** 退出登录 */
			HttpHelper.getInstance().setLoginState(false);
			ToolStatic.clearLinkInfo();
			UserInfo.getInstance().setIsSetPassWord(null);
			Intent loginIntent = new Intent(mContext, MainActivity.class);
			loginIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			this.startActivity(loginIntent);
			break;
		// Reached from the "00142" reply dialog, which uses index 3.
		case 3:/** 确认设置支付密码 */
			Intent setPayPassIntent = new Intent(mContext,SetPayPassActivity.class);
			this.startActivity(setPayPassIntent);
			break;
		}
	}
	/** 1:需要更新   0:不需要更新  **/
	private void setViewForUpdateVersion()
	{
		// With needUpdate "1" and versionName "2.1", the flag shows and the text reads 当前版本v2.1.
		// Otherwise the flag becomes INVISIBLE but keeps its space, the click arrow is removed,
		// and the text reads 已是最新版本v2.1.
		if ("1".equals(needUpdate)) 
		{
			ivFlagVersion.setVisibility(View.VISIBLE);
			tvVersionInfo.setText("当前版本v" + versionName);
		} else 
		{
			ivFlagVersion.setVisibility(View.INVISIBLE);
			ivFlagClick.setVisibility(View.GONE);
			tvVersionInfo.setText("已是最新版本v" + versionName);
		}
	}
	
	/** 校验登录密码 **/
	private void checkLoginPass() 
	{
		if (!NetworkHelper.isNetworkConnect(_activity)) 
		{
			showToast(this, getString(R.string.err_unconnect), 2000);
			return;
		}
		dialogRemind("请稍候。", false);
		HttpHelper.httptag = 1;
		
		MD5Hash md5 = new MD5Hash();
		String[][] array = new String[5][2];
		array[0][0] = "memberId";
		array[0][1] =  UserInfo.getInstance().getMemberId();
		array[1][0] = "stepFlag";
		array[1][1] = "1";
		array[2][0] = "shareSessionId";
		array[2][1] = HttpHelper.getInstance().getSession();
		array[3][0] = "tokenId";
		array[3][1] = HttpHelper.getInstance().getTokenId();
		array[4][0] = "checkValue";
		// The check value hashes the member id, then stepFlag, then the fixed suffix. For example,
		// member id "1001" gives "10011" followed by the suffix.
		array[4][1] = md5.getMD5ofStr(array[0][1] + array[1][1] + "YOUR_CHECK_SALT");
		String reqStr = getHttpString(array);
		sendAsyncHttpRequest(NetworkManager.ALTER_LOGINPASS, reqStr, "get",myHandler, NetworkNumber.ALTERLOGINPASS, 20 * 1000);
		
	}
	
	// 检查版本更新
	private void checkUpdate(String appVersion) 
	{
		// When offline only a toast appears. needUpdate stays null and setViewForUpdateVersion
		// never runs, so the version text keeps its layout value.
		if (!NetworkHelper.isNetworkConnect(this)) 
		{
			showToast(this, "网络无法连接", 2000);
		} else 
		{
			dialogRemind("正在发送请求，请稍候。", false);
			RequestParams params = new RequestParams();
			params.put("key", "YOUR_UPDATE_KEY");
			params.put("app_client", app_client);
			params.put("app_platform", "android");
			params.put("app_version", appVersion);
			httpClient = HttpHelper.getInstance().getHttpClient(20000);
			// The response handler is tagged VERSION_UPDATE so that its reply reaches the matching
			// branch of onExchange.
			responseHandler = HttpClientFactory.getInstance().creatResponseHandler(_handler, myHandler, this);
			responseHandler.setTag(NetworkNumber.VERSION_UPDATE);

			httpClient.post(_activity, NetworkManager.httpUpdate, params,responseHandler);
		}
	}
	
	@Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) 
	{
		super.onExchange(jsonData);
		// Closes the wait dialog opened by whichever request produced this reply.
		dialogDismiss();
		LogUtils.print("Test", _jsonData.toString());
		switch (netNumber) 
		{
		case NetworkNumber.VERSION_UPDATE:
			needUpdate = jsonData.get("is_need_update");
			if (!TextUtils.isEmpty(needUpdate)) 
			{
				// The update fields are read only when an update is needed, so they keep their
				// earlier values otherwise.
				if ("1".equals(needUpdate))
				{
					forceUpdate = jsonData.get("force_update");
					tip = jsonData.get("string");
					latestVersion = jsonData.get("latest_version");
					updateUrl = jsonData.get("update_url");
					updateDetail = jsonData.get("string");
					waitSecond = jsonData.get("is_need_delay");
				}
			}
			// Runs for every version reply, so a missing or non-"1" value shows the up-to-date
			// state.
			setViewForUpdateVersion(); 
			break;
		case NetworkNumber.ALTERLOGINPASS:// 验证登录密码
			// Only respCode "000" opens PasswordAlterActivity with type 0; any other code leaves
			// the user on this screen.
			if (jsonData.get("respCode").equals("000")) 
			{
				Intent loginPassIntent = new Intent(mContext,PasswordAlterActivity.class);
				loginPassIntent.putExtra("type", 0);
				this.startActivity(loginPassIntent);
			}
			break;
		case NetworkNumber.IS_SET_PWD:// 验证支付密码
			String setPayPassFlag = jsonData.get("respCode");
			// "00142" asks for confirmation through dialog index 3, which leads to
			// SetPayPassActivity. "000" opens the alter screen with type 1, and other codes do
			// nothing.
			if (setPayPassFlag.equals("00142"))
			{// 还没有设置支付密码
				showDialogOKCancel(mContext, "您还没有设置交易密码，请先设置交易密码", "提示", 3, "确认", "取消", false);
			} else if(setPayPassFlag.equals("000"))
			{// 已设了支付密码
				Intent payPassIntent = new Intent(mContext,PasswordAlterActivity.class);
				payPassIntent.putExtra("type", 1);
				this.startActivity(payPassIntent);
			}
			break;
		}
	}
}
