/*
 * Holds the server base addresses and every endpoint URL built from them, all fixed when the class
 * is first loaded. The static block picks the bases from testState, then lets the system property
 * supay.server replace all five. The endpoint constants further down concatenate apiUrl or
 * financeUrl, so they must stay below that block. getWebApiVersionCode maps an endpoint URL to the
 * version reported with statistics. isOwnPage tests whether a page shares its origin with one of
 * three bases.
 */
package com.selrelia.android.supay.network;

import android.net.Uri;

/**
 *
 * @Description：网络访问接口管理类
 *
 */
public class NetworkManager {

    /**
     * Only the static block reads it, during class loading, so changing it afterwards does not
     * change any address.
     */
    static boolean testState = false;

    /**
     * Single-value enum whose toString gives the version text returned by getWebApiVersionCode.
     */
    enum  WebApiVerVode{

        VER_CODE("1.0.1");

        private String verCode;

        WebApiVerVode(String verCode) {
            this.verCode = verCode;
        }

        @Override
        public String toString() {
            return verCode;
        }
    }
    /**
     * Public and non-final, but the endpoint constants copied its value at class load. Reassigning
     * it later affects only code that reads it directly, such as isOwnPage.
     */
    public static String apiUrl = null; // 官方接口地址
    public static String httpUpdate = null; // 官方apk文件接口url
    public static String postbeUrl = null;
    public static String updateUrl = null;
    public static String financeUrl = null; // webView 跳转地址
    public static String yuncaifuUrl = null;
    static {
        if (testState) {
            apiUrl = "http://192.168.3.78:8092/supayfront";
            financeUrl = "http://192.168.3.41:8780/public/";
            httpUpdate = "http://192.168.0.206:89/checkupdate/checkupdate.php";
            postbeUrl = "http://192.168.0.206:9999/postbe/?";
            yuncaifuUrl = "https://stage.tradesite.example/TradeSite/html/supay/SpeedBrush.html";
        } else {
            apiUrl = "https://api.paygate.example/supayfront";
            httpUpdate = "https://update.fundsite.example/api/services/checkupdate.php";
            financeUrl = "https://portal.paygate.example/supay/";
            postbeUrl = "http://stats.paygate.example/postbe/?";
            yuncaifuUrl = "https://www.wealthsite.example/TradeSite/html/supay/SpeedBrush.html";
        }
        // When the property is set, its value becomes the prefix of all five bases, whatever
        // testState chose. When unset, the bases stay as chosen.
        String server = System.getProperty("supay.server"); // 指向本机的替身服务器，未设置时地址不变
        if (server != null) {
            apiUrl = server + "/supayfront";
            httpUpdate = server + "/checkupdate/checkupdate.php";
            financeUrl = server + "/supay/";
            postbeUrl = server + "/postbe/?";
            yuncaifuUrl = server + "/TradeSite/html/supay/SpeedBrush.html";
        }
    }

    /**
     * 网页是否是本应用自己的页面：与接口、理财、云财富地址同源（协议、主机、端口相同）。
     * 只有这些页面可以调用 WebView 里的 jsInjectedObj。
     */
    public static boolean isOwnPage(String url) {
        // Origins are compared as scheme plus encoded authority, ignoring case. The authority
        // includes any port, so a page on the apiUrl host but another port is rejected. Any path
        // on the financeUrl host and port passes. postbeUrl and httpUpdate are not checked.
        Uri page = Uri.parse(url);
        for (String own : new String[] { apiUrl, financeUrl, yuncaifuUrl }) {
            Uri o = Uri.parse(own);
            if (o.getScheme().equalsIgnoreCase(page.getScheme()) && o.getEncodedAuthority().equalsIgnoreCase(page.getEncodedAuthority())) {
                return true;
            }
        }
        return false;
    }

    /**
     * The argument is a full endpoint URL, compared ignoring case. The listed endpoints get
     * VER_CODE's text and every other name gets null, which sendPosBe stores as api_version.
     */
    public static String getWebApiVersionCode(String name){
        if(BIND_MERCHANT.equalsIgnoreCase(name)||
            REBIND_MACHINE.equalsIgnoreCase(name)||
            CREDIT_REPAY.equalsIgnoreCase(name)||
            SDM_SWIPE.equalsIgnoreCase(name)||
            GET_CASH.equalsIgnoreCase(name)||
            PAY.equalsIgnoreCase(name)||
            DO_WEIXINDOPAY.equalsIgnoreCase(name)||
            DO_TRANSFER.equalsIgnoreCase(name)||
            TEST_PAY.equalsIgnoreCase(name)||
            BALANCE_ENQUIRE.equalsIgnoreCase(name)){
            return WebApiVerVode.VER_CODE.toString();
        }else {
            return null;
        }
    }

    // ------------Supay-----------
    public static final String HELP_WEB = "http://help.infosite.example/?cat=6";

    /**
     * Static fields initialise in textual order, so this reads financeUrl after the static block
     * has set it. Placed above that block, it would begin with "null".
     */
    public static final String PROTOCOL1 = financeUrl + "index/xieyi"; // 商97账户用户协议第一页面
    public static final String PROTOCOL2 = "?org_id="; // 协议第三方平台id参数

    public static final String TTY_WEB = financeUrl + "tty/account/index?sharedSessionId=";// 商97账户
    /**
     * This and HELP_WEB are fixed strings, so neither testState nor supay.server changes them.
     */
    public static final String MACHINE_CHECK = "https://portal.paygate.example/supay/default/index/jiju";// 机具页面
    public static final String SLB_WEB = financeUrl + "slb/index/index?sharedSessionId="; // 生利宝
    public static final String CREDIT_WEB = financeUrl + "index/creditcard"; // 信用卡
    public static final String SDM_WEB = financeUrl + "sdm/index/index?sharedSessionId="; // 市民通

    /**
     * Each endpoint's full string is built from apiUrl once, and that string is what
     * getWebApiVersionCode compares.
     */
    public static final String GET_ORDER = apiUrl + "/controller1001/getOrdHome"; // 点钞界面
    public static final String GET_CASH = apiUrl + "/controller1002/getCashHome"; // 提现
    public static final String GET_ACCOUNT = apiUrl + "/controller4006/getBalanceHome"; // 查询账户余额界面
    public static final String NOTICE_INQUIRE = apiUrl + "/controller4008/queryNotices"; // 公告
    public static final String NOTICE_DETAIL = apiUrl + "/controller4008/queryNoticeInfo"; // 公告详细
    public static final String BIND_CARDLIST = apiUrl + "/controller4012/getBindCardList"; // 交易账户绑定卡列表查询
    public static final String LOGIN = apiUrl + "/auth/login"; // 登陆接口
    public static final String MINE_TAB = apiUrl + "/controller4001/myChannel"; // "我的"页面
    public static final String REGISTER = apiUrl + "/auth/register"; // 注册接口
    public static final String USER_INFO = apiUrl + "/controller4002/getUsrInfo"; // 获取个人信息
    public static final String TEST_PAY= apiUrl + "/controller4005/payTransTest"; //测试支付接口
    public static final String USER_VERFI = apiUrl + "/controller4004/doEstablishAcct"; // 商97账户验证
    public static final String MOBILE_VALID_NUM_L = apiUrl + "/controller4017/getMobileValidNum"; // 验证码获取(注册)
    public static final String MOBILE_VALID_NUM = apiUrl + "/controller4017/getMobileValidNum2"; // 验证码获取(忘记密码)
    /**
     * Same URL as TEST_PAY, so getWebApiVersionCode also returns the version for this name.
     */
    public static final String TRAN_TEST = apiUrl + "/controller4005/payTransTest"; // 交易测试
    public static final String saveUserCheckedInfo = apiUrl
            + "/controller4005/saveUserCheckedInfo"; // 保存商户审核资料
    public static final String ADUIT_STATUS = apiUrl + "/controller4005/getUserCheckedStat"; // 查询商户审核状态
    public static final String isSetPayPwd = apiUrl + "/controller4010/isSetPayPwd"; // 设置交易密码验证
    public static final String SET_PWD = apiUrl + "/controller4010/setPayPwd"; // 设置交易密码
    public static final String SIGNIN= apiUrl + "/controller4015/signIn"; // 登录
    public static final String PAY= apiUrl + "/controller1003/doPay"; //支付
    public static final String ADD_PAYCARD= apiUrl + "/controller4012/addBankCard"; //绑定新卡

    public static final String BIND_MERCHANT= apiUrl + "/controller4014/bindToMerchant"; //绑定商户号和绑定机器号接口

    public static final String CREDIT_REPAY= apiUrl + "/controller3002/doCreditRepay"; //信用卡还款接口

    public static final String BALANCE_ENQUIRE= apiUrl + "/controller3003/doCardBalanceQuery"; //余额查询接口

    public static final String DELETE_BIND= apiUrl + "/controller4012/deleteBankCard"; //删除绑定卡接口

    public static final String DO_TRANSFER= apiUrl + "/controller1004/doTransfer"; //转账接口

    public static final String DO_WEIXINDOPAY= apiUrl + "/controller1003/weiXinDoPay"; //微信支付

    public static final String SDM_SWIPE= apiUrl + "/controller3006/doPublicServicesPay"; //公共事业费接口

    public static final String AUTHENTICATION= apiUrl + "/controller4020/personalInfoCheck"; //信息核对

    public static final String RESET_PAYPASS= apiUrl + "/controller4022/resetTxPwd"; //重置交易密码

    public static final String ALTER_LOGINPASS= apiUrl + "/controller4018/changeLoginPwd"; //修改登录密码

    public static final String RESET_LOGINPASS= apiUrl + "/controller4019/resetLoginPwd"; //重置登录密码

    public static final String ALTER_PAYPASS= apiUrl + "/controller4021/changeTxPwd"; //修改交易密码

    /**
     * Same URL as RESET_LOGINPASS, so the two names are interchangeable wherever the string is
     * compared.
     */
    public static final String RESET_LPWD= apiUrl + "/controller4019/resetLoginPwd"; //重置登录密码验证

    public static final String REBIND_MACHINE = apiUrl + "/controller4023/reBindToMerchant"; //再次绑定商户号和机器号

    public static final String TRANTYPE_LIST = apiUrl + "/controller4024/getBusiFeeTypeList"; //获取费率名称列表

    public static final String YUNCAIFU_REGISTER = apiUrl + "/controller3008/bwRegister"; //云财富注册接口

    public static final String FACTOR = apiUrl + "/controller4025/getFactor"; //获取银行卡绑定要素
}
