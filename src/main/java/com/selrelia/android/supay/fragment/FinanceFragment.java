/*
 * Shows three finance entry images and decides, for each tap, which screen or request comes next.
 * Every tap first checks the login state. The YunCaiFu image then walks through the cached account
 * status, real-name status and payment-password status, and ends in an authorization dialog whose
 * confirm sends a registration request. The other two images open FinanceWebActivity with a page
 * URL once judgeAuth passes and the network is up. Replies arrive in onExchange keyed by network
 * number and update UserInfo flags, which onClick reads again on the next tap, so a known status
 * skips its request.
 */
package com.selrelia.android.supay.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.selrelia.android.supay.activity.FinanceWebActivity;
import com.selrelia.android.supay.activity.IdentityVerificationFillInfoActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.activity.SetPayPassActivity;
import com.selrelia.android.supay.activity.YunCaiFuWebActivity;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.PostbeUtils;
import com.selrelia.android.supay.view.AuthorizationDialog;

import java.util.HashMap;

public class FinanceFragment extends BaseFragment {

	private Context mContext;
	
	private ImageView ivYunCF;
	private ImageView ivTty;
	private ImageView ivSlb;
	
	/**
	 * Its only entry, 3, is the dialog index goNext passes to showDialogOKCancel; dialogOK maps 3
	 * to SetPayPassActivity, so both places must change together.
	 */
	private int[] dialogNums = {3};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The hosting activity, later cast to Activity for toasts; it is only set once the
		// fragment is created.
		mContext = getActivity();
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_finance, container, false);
		initView(v);
		return v;
	}
	
    private void initView(View v) {
    	ivYunCF = v.findViewById(R.id.iv_finance_yuncf);
    	ivTty = v.findViewById(R.id.iv_finance_tty);
    	ivSlb = v.findViewById(R.id.iv_finance_slb);
    	
    	// All three images share this fragment as listener, and onClick tells them apart by view
    	// id.
    	ivYunCF.setOnClickListener(this);
    	ivSlb.setOnClickListener(this);
    	ivTty.setOnClickListener(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, including on return from the pages opened here, so the event is
		// sent once per time the page becomes visible.
		PostbeUtils.sendPostbe("2000000", null);
	}
	
    @Override 
    public void dialogOK(int dialogIndex) {
    	super.dialogOK(dialogIndex);
    	// Index 3 comes from goNext. Any index without a case gets only the superclass handling.
    	switch (dialogIndex) {
    	//去实名认证
    	case 1 :
    		accessNextPage(IdentityVerificationFillInfoActivity.class,false);
    		break;
    	case 3 :
    		accessNextPage(SetPayPassActivity.class,false);
    		break;
    	}
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.iv_finance_yuncf:
			//判断是否登录，未登录先登录
			if(!HttpHelper.getInstance().getLoginState()){
				accessNextPage(LoginActivity.class, false);
				break;
			}
			// 如果已经开通企业网银，直接进入企业网银页面
			if ("1".equals(UserInfo.getInstance().getIsBW())) {
				accessNextPage(YunCaiFuWebActivity.class, false);
			}else{
				//实名认证通过后，判断是否需要设置交易密码
				if("1".equals(UserInfo.getInstance().getAuthStat())){
					//判断缓存中是否存在交易密码状态信息
					if(TextUtils.isEmpty(UserInfo.getInstance().getIsSetPassWord())){
						//发送请求判断用户是否设置支付密码
						isSetPassRequest();
					}else{
						goNext();
					}
				}else{
					//没有进行实名认证，进行实名认证
					showDialogOKCancel(mContext,"您没有实名认证，是否需要完成实名认证?",
							"提示", baseDialogNums[0], "确定", "取消",false);
				}
			}
			break;
		case R.id.iv_finance_tty:
			//判断是否登录，未登录先登录
			if(!HttpHelper.getInstance().getLoginState()){
				accessNextPage(LoginActivity.class, false);
				break;
			}
			//判断是否实名认证
			if (judgeAuth()) {
				if(NetworkHelper.isNetworkConnect(mContext)){
					//进入网页
					Intent intent = new Intent(mContext, FinanceWebActivity.class);
					// The "url" extra is the only thing that differs from the SLB branch and picks
					// the page FinanceWebActivity loads.
					intent.putExtra("url", NetworkManager.TTY_WEB);
					startActivity(intent);
				}else{
					showToast(getString(R.string.err_unconnect));
				}
			}
			break;
		case R.id.iv_finance_slb:
			//判断是否登录，未登录先登录
			if(!HttpHelper.getInstance().getLoginState()){
				accessNextPage(LoginActivity.class, false);
				break;
			}
			//判断是否实名认证
			if (judgeAuth()) {
				if(NetworkHelper.isNetworkConnect(mContext)){
					//进入网页
					Intent intent = new Intent(mContext, FinanceWebActivity.class);
					intent.putExtra("url", NetworkManager.SLB_WEB);
					startActivity(intent);
				}else{
					showToast(getString(R.string.err_unconnect));
				}
			}
			break;

		default:
			break;
		}
	}

    /**
     * 查询用户是否设置支付密码
     */
    private void isSetPassRequest() {
		if (!NetworkHelper.isNetworkConnect(mContext)) {
			showToast(getActivity(), getString(R.string.err_unconnect), 2000);
		} else {
			// A static field shared by all callers, set before every request here.
			HttpHelper.httptag = 1;// 代表需要使用的接口类
			dialogRemind("正在发送请求...", false);
			MD5Hash md5 = new MD5Hash();

			// Each row is a key/value pair that getHttpString turns into the request string.
			String[][] array = new String[4][2];
			array[0][0] = "memberId";
			array[0][1] = UserInfo.getInstance().getMemberId();

			array[1][0] = "shareSessionId";
			array[1][1] = HttpHelper.getInstance().getSession();
			
			array[2][0] = "tokenId";
			array[2][1] = HttpHelper.getInstance().getTokenId();

			array[3][0] = "checkValue";
			// The check value is the MD5 of memberId followed by a fixed suffix, so it must use
			// the same memberId as row 0.
			array[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "YOUR_CHECK_SALT");

			String reqStr = getHttpString(array);
			
			// GET with a 20000 ms timeout; the reply comes back to onExchange as IS_SET_PWD.
			sendAsyncHttpRequest(NetworkManager.isSetPayPwd, reqStr, "get",
					myHandler, NetworkNumber.IS_SET_PWD, 20000);// 开始发送请求
		}
	}
    
    /**
     * 请求并开通企业网银
     */
    private void bwRegisterRequest() {
		if (!NetworkHelper.isNetworkConnect(mContext)) {
			showToast((Activity) mContext, "网络无法连接", 2000);
		} else {
			dialogRemind("正在发送请求，请稍候。", false);
			HttpHelper.httptag = 1;// 代表需要使用的接口类
			MD5Hash md5 = new MD5Hash();

			// Ten data rows plus the checkValue row, which must be filled last because it is built
			// from the other values.
			String[][] array = new String[11][2];
			array[0][0] = "memberId";
			array[0][1] = UserInfo.getInstance().getMemberId();

			array[1][0] = "mphone";
			array[1][1] = UserInfo.getInstance().getMobileNo();// 手机号
			array[2][0] = "cusName";
			array[2][1] = UserInfo.getInstance().getLegalName();// 客户姓名
			array[3][0] = "cusId";
			array[3][1] = UserInfo.getInstance().getIdNo();// 身份证号
			array[4][0] = "regSource";
			array[4][1] = "android";// 注册来源
			array[5][0] = "regSourceDet";
			array[5][1] = org_id;// 注册来源明细

			array[6][0] = "longitude";
			array[6][1] = UserInfo.getInstance().getLongitude(); // 经度
			array[7][0] = "latitude";
			array[7][1] = UserInfo.getInstance().getLatitude(); // 纬度

			array[8][0] = "shareSessionId";
			array[8][1] = HttpHelper.getInstance().getSession(); // 会话ID
			
			array[9][0] = "tokenId";
			array[9][1] = HttpHelper.getInstance().getTokenId();

			// The digest input is memberId, mobile, name, ID number, "android", org_id, longitude,
			// latitude, the mobile number a second time, then the suffix; reordering or dropping
			// any part changes the digest.
			String str = UserInfo.getInstance().getMemberId()
					+ UserInfo.getInstance().getMobileNo()
					+ UserInfo.getInstance().getLegalName()
					+ UserInfo.getInstance().getIdNo() + array[4][1]
					+ org_id
					+ UserInfo.getInstance().getLongitude()
					+ UserInfo.getInstance().getLatitude()
					+ UserInfo.getInstance().getMobileNo() + "YOUR_CHECK_SALT";

			array[10][0] = "checkValue";
			// Uses the two-argument getMD5ofStr and then lower-cases the result, unlike the
			// request above.
			array[10][1] = md5.getMD5ofStr(str, true).toLowerCase();// 校验值

			String reqStr = getHttpString(array);
			// POST with an 80000 ms timeout, much longer than the 20000 ms status query.
			sendAsyncHttpRequest(NetworkManager.YUNCAIFU_REGISTER, reqStr, "post", myHandler,NetworkNumber.YUNCAIFU_REGISTER, 80000);// 开始发送请求
		}
	}
    
    /**
     * Reacts only to COMMON_FLAG, closing the progress dialog and toasting the message text; other
     * message codes are ignored.
     */
    private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case NetworkNumber.COMMON_FLAG:
				dialogDismiss();
				showToast((Activity) mContext, (String) msg.obj, 2000);
				break;
			}
		}
	};
    @Override
	public void onExchange(HashMap<String, String> jsonData, int netNumber) {
    	super.onExchange(jsonData);
		dialogDismiss();
    	// Read once here for the registration branch.
    	String respCode = jsonData.get("respCode");
		switch (netNumber) {
		case NetworkNumber.IS_SET_PWD:  //是否设置交易密码接口
			//00142 尚未设置交易密码
			if ("00142".equals(jsonData.get("respCode"))) {
				//未设置交易密码
				UserInfo.getInstance().setIsSetPassWord("0");
			} else if ("000".equals(jsonData.get("respCode"))) {
				//已设置交易密码
				if ("1".equals(_jsonData.get("result"))) {
					UserInfo.getInstance().setIsSetPassWord("1");
				}
			} 
			// Runs whatever the reply was; if the cache is still not "1", goNext asks the user to
			// set a password.
			goNext();
			break;
		case NetworkNumber.YUNCAIFU_REGISTER:
			// All three codes count as success. Caching "1" sends the next YunCaiFu tap straight
			// to the page without another request.
			if("000".equals(respCode) || "00163".equals(respCode) || "00164".equals(respCode)){
				// 以上返回码均跳转至企业网银界面
				//更改缓存中用户企业个人网银开通状态
				UserInfo.getInstance().setIsBW("1");
				accessNextPage(YunCaiFuWebActivity.class, false);
			}
			break;
		default :
			break;
		}
	}
    
    private void goNext() {
    	// Only the exact value "1" opens the authorization dialog; "0", null or empty lead to the
    	// set-password prompt.
    	if("1".equals(UserInfo.getInstance().getIsSetPassWord())){
    		AuthorizationDialog authDialog = new AuthorizationDialog(mContext,listener);
    		authDialog.show();
		}else{
			showDialogOKCancel(mContext,"您还没有设置交易密码，请先设置交易密码","提示", dialogNums[0], "确认", "取消",false);
		}
	}

	
    /**
     * 开通企业网银授权弹窗回调监听
     */
	AuthorizationDialog.AuthOkOrCancleInterface listener = new AuthorizationDialog.AuthOkOrCancleInterface() {

		@Override
		public void authOkOrCancele(int id) {
			switch (id) {
			// Only id 0 starts the registration request; any other id closes the dialog without a
			// request.
			case 0:
				//确定开通企业网银操作
				bwRegisterRequest();
				break;
			}
		}
	};
	
}
