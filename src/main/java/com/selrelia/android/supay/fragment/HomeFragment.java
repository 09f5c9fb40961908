/*
 * Builds the home screen: a seven-tile grid of services plus bill, cash-out and collection
 * shortcuts, and routes each tap to the matching activity after login, network, permission or
 * identity checks. On first launch, onCreate also opens a guide overlay once. The last tile runs a
 * multi-step chain: it checks identity status, asks the server whether a pay password exists,
 * shows an authorization dialog, then sends a registration request. Server replies come back
 * through onExchange with a request number, and error messages arrive through myHandler; both
 * update shared UserInfo flags that later taps read.
 */
package com.selrelia.android.supay.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selrelia.android.supay.activity.BalanceEnquiryActivity;
import com.selrelia.android.supay.activity.CreditRefundActivity;
import com.selrelia.android.supay.activity.FinanceWebActivity;
import com.selrelia.android.supay.activity.GuideMaskActivity;
import com.selrelia.android.supay.activity.HomeCommonWebActivity;
import com.selrelia.android.supay.activity.IdentityVerificationFillInfoActivity;
import com.selrelia.android.supay.activity.LoginActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.activity.SetPayPassActivity;
import com.selrelia.android.supay.activity.TradeAmountInputActivity;
import com.selrelia.android.supay.activity.TransAccountActivity;
import com.selrelia.android.supay.activity.YunCaiFuWebActivity;
import com.selrelia.android.supay.app.UserInfo;
import com.selrelia.android.supay.http.HttpHelper;
import com.selrelia.android.supay.network.NetworkHelper;
import com.selrelia.android.supay.network.NetworkManager;
import com.selrelia.android.supay.network.NetworkNumber;
import com.selrelia.android.supay.utils.AuthUtils;
import com.selrelia.android.supay.utils.LogUtils;
import com.selrelia.android.supay.utils.MD5Hash;
import com.selrelia.android.supay.utils.SharedPrefUtil;
import com.selrelia.android.supay.view.AuthorizationDialog;

import java.util.HashMap;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {

    private Context mContext;
    /**
     * Grid labels, read in onCreate from the home_bar string array; getView indexes this array by
     * position, so it needs at least as many entries as imageBg.
     */
    private String[] imageTitle;
    /**
     * Tile icons in grid order; this order fixes the positions 0 to 6 that onItemClick switches
     * on, so reordering here means reordering those cases too.
     */
    private int[] imageBg = {
            R.drawable.ic_transfer_accounts,
            R.drawable.ic_credit_card_payment,
            R.drawable.ic_water_coal,
            R.drawable.ic_finance_products,
            R.drawable.ic_treasure,
            R.drawable.ic_bank_card_balance,
            R.drawable.ic_yuncaifu
    };
    /**
     * Dialog number passed by goNext for the pay-password prompt; dialogOK case 3 matches it and
     * opens SetPayPassActivity.
     */
    private int[] dialogNums = {3} ;

    private GridView gvHome;
    private ImageView ivBills;
    private TextView tvEnchashment;
    private TextView tvGathering;
    private ImageView ivAd;

    private MyHomeAdapter mHomeAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept as a field because click handlers, the adapter and myHandler all use it, and
        // myHandler casts it to Activity.
        mContext = getActivity();

        Resources res = mContext.getResources();
        imageTitle = res.getStringArray(R.array.home_bar);

        // The guide overlay is shown only on the first onCreate after the preference is absent,
        // because the check itself records that it ran.
        if (isFristInstall()) {
            Intent intent = new Intent(getActivity(), GuideMaskActivity.class);
            intent.putExtra("page", 0);
            startActivity(intent);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);

        gvHome = v.findViewById(R.id.gv_home_bar);
        ivBills = v.findViewById(R.id.iv_home_bills);
        tvEnchashment = v.findViewById(R.id.tv_home_enchashment);
        tvGathering = v.findViewById(R.id.tv_home_gathering);
        ivAd = v.findViewById(R.id.iv_home_ad);

        // Runs after every view lookup above, since it attaches the adapter and listeners to those
        // views.
        inint();

        return v;
    }

    private void inint() {
        mHomeAdapter = new MyHomeAdapter();
        gvHome.setAdapter(mHomeAdapter);

        ivBills.setOnClickListener(this);
        tvEnchashment.setOnClickListener(this);
        tvGathering.setOnClickListener(this);
        ivAd.setOnClickListener(this);

        gvHome.setOnItemClickListener(this);

    }

    /**
     * 判断用户是否第一次运行此程序
     * 
     * @return true 是第一次运行，false不是第一次运行
     */
    private boolean isFristInstall() {
        // Reads the "isGuideHomeFirst" key from the "guide" preference store, using -1 as the
        // "never set" default. The first call stores 1 and returns true; every later call finds 1
        // and returns false, so this method has a side effect and should be called only once per
        // screen creation.
        boolean firstInstall = true;
        SharedPrefUtil sPrefUtil = new SharedPrefUtil(getActivity(), "guide");
        int isFirst = sPrefUtil.getSharedInt("isGuideHomeFirst", -1);
        if (isFirst == -1) {
            sPrefUtil.setSharedInt("isGuideHomeFirst", 1);
        } else {
            firstInstall = false;
        }
        return firstInstall;
    }

    @Override
    public void onClick(View v) {
        Intent intent = new Intent();
        switch (v.getId()) {
            case R.id.iv_home_bills:
                // Bills needs a network connection first; without one, a toast is shown and
                // nothing opens. Logged-out users go to login instead of the bills page.
                if (!NetworkHelper.isNetworkConnect(mContext)) {
                    Toast.makeText(mContext, getString(R.string.err_unconnect), 2000).show();
                    return;
                }

                if (!HttpHelper.getInstance().getLoginState()) {
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else {
                    intent.setClass(mContext, HomeCommonWebActivity.class);
                    intent.putExtra("flag", "bills");
                    startActivity(intent);
                }

                break;
            case R.id.tv_home_enchashment:
                if (!NetworkHelper.isNetworkConnect(mContext)) {
                    Toast.makeText(mContext, getString(R.string.err_unconnect), 2000).show();
                    return;
                }
                // Cash-out also checks the network first; AuthUtils.hasAuth then decides whether
                // the page opens, and when it returns false nothing more happens here.
                if (AuthUtils.hasAuth(mContext, NetworkManager.GET_CASH)) {
                    intent.setClass(mContext, HomeCommonWebActivity.class);
                    intent.putExtra("flag", "encash");
                    startActivity(intent);
                }
                break;
            case R.id.tv_home_gathering:
                // Collection has no network check; only the permission check gates it.
                if (AuthUtils.hasAuth(mContext, NetworkManager.PAY)) {
                    intent.setClass(mContext, TradeAmountInputActivity.class);
                    startActivity(intent);
                }
                
                break;
            default:
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();
        // Positions follow the imageBg order: 0 transfer, 1 credit card repayment, 5 balance
        // enquiry (permission checks), 2 to 4 finance web pages (login checks), and 6 the
        // multi-step registration flow.
        switch (position) {
            case 0:// 转账
                if (AuthUtils.hasAuth(mContext, NetworkManager.DO_TRANSFER)) {
                    intent.setClass(mContext, TransAccountActivity.class);
                    startActivity(intent);
                }
                
                break;
            case 1:// 信用卡还款
                if (AuthUtils.hasAuth(mContext, NetworkManager.CREDIT_REPAY)) {
                    intent.setClass(mContext, CreditRefundActivity.class);
                    startActivity(intent);
                }
                break;
            case 2:
                if (!HttpHelper.getInstance().getLoginState()) {
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else {
                    // Only an identity status of exactly "0" blocks this tile with the
                    // verification prompt; any other value, including null, continues to the
                    // network check.
                    if ("0".equals(UserInfo.getInstance().getAuthStat())) {
                        showDialogOKCancel(mContext, "您没有实名认证，是否需要完成实名认证?", "提示",
                                baseDialogNums[0], "确定", "取消", false);
                        return;
                    }

                    if (!NetworkHelper.isNetworkConnect(mContext)) {
                        showToast(getString(R.string.err_unconnect));
                        return;
                    }
                    
                    intent.setClass(mContext, FinanceWebActivity.class);
                    intent.putExtra("type", "sdm");
                    intent.putExtra("url", NetworkManager.SDM_WEB);
                    startActivity(intent);
                }
                break;
            case 3:
                // 通通赢
                if (!HttpHelper.getInstance().getLoginState()) {
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else if(judgeAuth()){
                    if (!NetworkHelper.isNetworkConnect(mContext)) {
                        showToast(getString(R.string.err_unconnect));
                        return;
                    }

                    intent.setClass(mContext, FinanceWebActivity.class);
                    intent.putExtra("url", NetworkManager.TTY_WEB);
                    startActivity(intent);
                }
                break;
            case 4:
                // 省了宝
                if (!HttpHelper.getInstance().getLoginState()) {
                    intent.setClass(mContext, LoginActivity.class);
                    startActivity(intent);
                } else if(judgeAuth()){
                    if (!NetworkHelper.isNetworkConnect(mContext)) {
                        showToast(getString(R.string.err_unconnect));
                        return;
                    }

                    intent.setClass(mContext, FinanceWebActivity.class);
                    intent.putExtra("url", NetworkManager.SLB_WEB);
                    startActivity(intent);
                }
                break;
            case 5:// 余额查询
                if (AuthUtils.hasAuth(mContext, NetworkManager.BALANCE_ENQUIRE)) {
                    intent.setClass(mContext, BalanceEnquiryActivity.class);
                    startActivity(intent);
                }
                break;

            case 6:
                // 云彩富
                if (!HttpHelper.getInstance().getLoginState()) {
                    accessNextPage(LoginActivity.class, false);
                    
                }else{
                    
                    LogUtils.print("HomeFragment", UserInfo.getInstance().getIsBW());
                    
                    // An isBW value of "1", set after a successful registration in onExchange,
                    // skips all later checks and opens the web page directly.
                    if ("1".equals(UserInfo.getInstance().getIsBW())) {
                        accessNextPage(YunCaiFuWebActivity.class, false);
                    
                    } else {
                     // Unlike tile 2, any status other than "1" (including null) triggers the
                     // verification prompt here.
                     if (!"1".equals(UserInfo.getInstance().getAuthStat())) {
                         showDialogOKCancel(mContext, "您没有实名认证，是否需要完成实名认证?", "提示",
                            baseDialogNums[0], "确定", "取消", false);
                       
                     }else{
                         // An empty pay-password flag means the server has not been asked yet, so
                         // isSetPassRequest fetches it and its reply continues into goNext. A
                         // known flag goes straight to goNext.
                         if(TextUtils.isEmpty(UserInfo.getInstance().getIsSetPassWord())){
                             isSetPassRequest();
                         }else{
                             goNext();
                         }
                     }
                    }
                }
                
                
                
                break;

            default:
                break;
        }
    }

    @Override
    public void dialogOK(int dialogIndex) {
        super.dialogOK(dialogIndex);
        // Case 1 opens identity verification; case 3 is the pay-password prompt raised by goNext
        // through dialogNums[0]. super.dialogOK runs first so the base class handles its own
        // dialog work.
        switch (dialogIndex) {
            case 1:
                accessNextPage(IdentityVerificationFillInfoActivity.class, false);
            break;
            case 3:      
                accessNextPage(SetPayPassActivity.class, false);
                break;
            default:
                break;
        }
    }
    
    /**
     * Grid adapter whose item count comes from imageBg; each position shows the title and icon at
     * the same index.
     */
    private class MyHomeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return imageBg.length;
        }

        @Override
        public Object getItem(int position) {
            return imageBg[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new item view on every call rather than using convertView, so each returned
            // view holds exactly this position's title and icon.
            View layout = LayoutInflater.from(mContext).inflate(R.layout.fragment_home_item, null);
            TextView textView = layout.findViewById(R.id.tv_home_item);

            textView.setText(imageTitle[position]);

            Drawable d = getResources().getDrawable(imageBg[position]);
            // setCompoundDrawables draws using the drawable's own bounds, so they must be set;
            // without this the icon would have no size.
            d.setBounds(0, 0, d.getMinimumWidth(), d.getMinimumHeight()); // 设置边界
            textView.setCompoundDrawables(null, d, null, null);

            return layout;
        }

    }
    
    private void isSetPassRequest() {
        // Queries whether a pay password is set. Without a network connection it shows a toast and
        // returns before the progress dialog opens, so no dismiss is needed.
        if (!NetworkHelper.isNetworkConnect(mContext)) {

            showToast(getActivity(), getString(R.string.err_unconnect), 2000);
            return;
        }
        HttpHelper.httptag = 1;
        dialogRemind("正在发送请求...", false);

        MD5Hash md5 = new MD5Hash();
        String[][] array = new String[4][2];
        // MemberId

        array[0][0] = "memberId";
        array[0][1] = UserInfo.getInstance().getMemberId();

        array[1][0] = "shareSessionId";
        array[1][1] = HttpHelper.getInstance().getSession();

        array[2][0] = "tokenId";
        array[2][1] = HttpHelper.getInstance().getTokenId();

        array[3][0] = "checkValue";
        // The check value is the MD5 of the member ID followed by the fixed suffix, so it must be
        // rebuilt if the member ID source changes.
        array[3][1] = md5.getMD5ofStr(UserInfo.getInstance().getMemberId() + "SELRELIA");

        String reqStr = getHttpString(array);

        // The reply is routed to onExchange under IS_SET_PWD, which dismisses the progress dialog
        // and calls goNext.
        sendAsyncHttpRequest(NetworkManager.isSetPayPwd, reqStr, "get", myHandler, NetworkNumber.IS_SET_PWD, 20000);

    }

    /**
     * Sends the registration that the authorization dialog confirms; it is reached only from the
     * listener with id 0.
     */
    private void bwRegisterRequest() {
        if (!NetworkHelper.isNetworkConnect(mContext)) {

            showToast((Activity) mContext, "网络无法连接", 2000);
            return;
        }

        dialogRemind("正在发送请求，请稍候。", false);

        HttpHelper.httptag = 1;

        MD5Hash md5 = new MD5Hash();

        String[][] array = new String[11][2];
        // MemberId
        array[0][0] = "memberId";
        array[0][1] = UserInfo.getInstance().getMemberId();
        // MobileNo
        array[1][0] = "mphone";
        array[1][1] = UserInfo.getInstance().getMobileNo();
        // LegalName
        array[2][0] = "cusName";
        array[2][1] = UserInfo.getInstance().getLegalName();
        // IdNo
        array[3][0] = "cusId";
        array[3][1] = UserInfo.getInstance().getIdNo();
        // 注册来源
        array[4][0] = "regSource";
        array[4][1] = "android";
        // 注册来源细节
        array[5][0] = "regSourceDet";
        array[5][1] = org_id;
        // 经度
        array[6][0] = "longitude";
        array[6][1] = UserInfo.getInstance().getLongitude();
        // 纬度
        array[7][0] = "latitude";
        array[7][1] = UserInfo.getInstance().getLatitude();
        
        array[8][0] = "shareSessionId";
        array[8][1] = HttpHelper.getInstance().getSession();

        array[9][0] = "tokenId";
        array[9][1] = HttpHelper.getInstance().getTokenId();
        
        // 校验值
        String checkSource = UserInfo.getInstance().getMemberId() + UserInfo.getInstance().getMobileNo()
                + UserInfo.getInstance().getLegalName() + UserInfo.getInstance().getIdNo() + array[4][1] + org_id
                + UserInfo.getInstance().getLongitude() + UserInfo.getInstance().getLatitude() + "SELRELIA";

        array[10][0] = "checkValue";
        // The hash is lowercased before sending, while isSetPassRequest sends its hash as
        // returned.
        array[10][1] = md5.getMD5ofStr(checkSource, true).toLowerCase();

        String reqStr = getHttpString(array);

        sendAsyncHttpRequest(NetworkManager.YUNCAIFU_REGISTER, reqStr, "post", myHandler, NetworkNumber.YUNCAIFU_REGISTER, 80000);

    }

    @Override
    public void onExchange(HashMap<String, String> jsonData, int netNumber) {
        // The progress dialog opened by either request is dismissed before any reply is handled.
        super.onExchange(jsonData);
        dialogDismiss();

        switch (netNumber) {
            case NetworkNumber.IS_SET_PWD:

                // "00142" marks the password as unset ("0"); "000" with result "1" marks it set.
                // Any other reply leaves the flag unchanged, and goNext still runs, so it reads
                // whatever value was there before.
                if ("00142".equals(jsonData.get("respCode"))) {
                     UserInfo.getInstance().setIsSetPassWord("0");
                } else if ("000".equals(jsonData.get("respCode")) && "1".equals(_jsonData.get("result"))) {
                    UserInfo.getInstance().setIsSetPassWord("1");
                }
                goNext();
                break;
            case NetworkNumber.YUNCAIFU_REGISTER:

                // "000", "00163" and "00164" are all handled as success: isBW becomes "1" and the
                // web page opens. Any other code closes the dialog and does nothing more.
                if ("000".equals(jsonData.get("respCode")) || "00163".equals(jsonData.get("respCode"))
                        || "00164".equals(jsonData.get("respCode"))) {
                    UserInfo.getInstance().setIsBW("1");
                    accessNextPage(YunCaiFuWebActivity.class, false);
                }

                break;
            default:
                break;
        }
    }
    
    /**
     * Any flag other than "1" shows the pay-password prompt, numbered dialogNums[0] so that
     * dialogOK opens SetPayPassActivity. Only "1" moves on to the authorization dialog.
     */
    private void goNext(){
     if (!"1".equals(UserInfo.getInstance().getIsSetPassWord())) {
             showDialogOKCancel(mContext, "您还没有设置交易密码，请先设置交易密码",   "提示",
                     dialogNums[0], "确认", "取消", false);
     }else{
            new AuthorizationDialog(mContext, listener).show();
        }

    }

    /**
     * Kept as a field so goNext can pass the same callback to every AuthorizationDialog it
     * creates; only id 0 starts registration, and other ids are ignored.
     */
    AuthorizationDialog.AuthOkOrCancleInterface listener = new AuthorizationDialog.AuthOkOrCancleInterface() {

        @Override
        public void authOkOrCancele(int id) {
            if (0 == id) {
                bwRegisterRequest();
                      
            }

        }

    };
    
    /**
     * Handles COMMON_FLAG messages sent to it by sendAsyncHttpRequest: it closes the progress
     * dialog and toasts the String in msg.obj. Other message codes are ignored.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case NetworkNumber.COMMON_FLAG:
                   dialogDismiss();
                   
                    showToast((Activity) mContext, (String) msg.obj, 2000);
                    break;

                default:
                    break;
            }
        }
    };
}
