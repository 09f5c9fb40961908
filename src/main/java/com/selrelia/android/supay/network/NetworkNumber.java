/*
 * Integer tags set on each request, so HttpResponseString can tell which call a response belongs
 * to. Values are compared with ==, so each must stay unique. A duplicate would make sendPosBe take
 * the first matching branch. They cover 0 to 40 plus 888, not in declaration order.
 */
package com.selrelia.android.supay.network;

/**
 *
 * @Description：此类主要作用是：区分是请求哪个接口， 在 HttpResponseString 类中 用作区分处理的不同网络不同返回
 *
 */
public class NetworkNumber {
	public static final int CARD_PAY = 3;
	public static final int REGISTER = 0;
	public static final int LOGIN = 1;
	public static final int MyChannel = 2;
	public static final int NOTICE_INQUIRE = 4;
	public static final int MOBILE_VALID_NUM = 5;
	public static final int MOBILE_VALID_NUM_L = 6;
	public static final int NOTICE_DETAIL = 11;	
	public static final int SET_PWD = 7;
	public static final int USER_INFO = 8;
    /**
     * Separate tags from USER_INFO, and onSuccess accepts all three.
     */
    public static final int USER_INFO_2 = 38;
    public static final int USER_INFO_3 = 39;
	public static final int USER_VERVIFI = 9;
	public static final int VERSION_UPDATE = 10;	
	public static final int BIND_CARDLIST = 13;
	public static final int IS_SET_PWD = 14;
	public static final int SIGNIN = 12;
	public static final int ADD_PAYCARD = 15;
	/**
	 * A different value from SAVEUSER_CHECKEDINFO (21) despite the similar name. sendPosBe
	 * branches on each separately.
	 */
	public static final int saveUserCheckedInfo = 16;
	public static final int BIND_MERCHANT = 17;
	public static final int TRANC_TEST = 18;
	public static final int ADUIT_STATUS = 19;
    public static final int PAY = 20;
	public static final int SAVEUSER_CHECKEDINFO = 21;
	public static final int DELETE_BIND = 22;
	public static final int BALANCE_ENQUIRE = 23;
	public static final int CREDIT_REPAY =24;
	public static final int TEST_PAY = 25;
	public static final int DO_TRANSFER = 26;
	public static final int SDM_SWIPE = 27;
	public static final int AUTHENTICATION = 28;
	public static final int RESETPAYPASS = 29;
	public static final int ALTERLOGINPASS = 30;
	public static final int RESET_LPWD = 31;
	public static final int ALTERPAYPASS = 32;
	/**
	 * Not in HttpResponseString's whitelist, so a successful response with this tag produces no
	 * message there.
	 */
	public static final int POSTBE = 33;
	public static final int RESET_LPWD_CHECK = 34;
	public static final int REBIND_MACHINE = 35;
	public static final int TANCTYPE_LIST = 36;
	public static final int YUNCAIFU_REGISTER = 37;
	/**
	 * Also outside that whitelist.
	 */
	public static final int COMMON_FLAG = 888;
	/**
	 * The highest tag in the 0 to 40 run. A new tag must avoid every value here, including 888.
	 */
	public static final int FACTO = 40;

}
