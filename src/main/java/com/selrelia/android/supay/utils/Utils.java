/*
 * Static helpers used across the app: validators, masking of phone, ID and card numbers, number
 * and date formatting, dp/sp/px conversion, and small Android wrappers for Bluetooth, broadcasts,
 * the browser and package info. The class has no fields, so every method works only on its
 * arguments and the system services it reads. The string validators return "" on success and a
 * Chinese message otherwise, and the masking methods run a validator before cutting the string.
 * Login and device-type checks read the HttpHelper and SwipeCardParams singletons.
 */
package com.selrelia.android.supay.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selrelia.android.supay.activity.BaseActivity;
import com.selrelia.android.supay.activity.R;
import com.selrelia.android.supay.device.SwipeCardParams;
import com.selrelia.android.supay.http.HttpHelper;

import java.math.BigDecimal;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Utils {

	//获取时间戳
	public static String getTimeStamp() {
		// Seconds since the Unix epoch, truncated by integer division and returned as a decimal
		// string.
		long timeStamp = System.currentTimeMillis() / 1000;
		return timeStamp + "";
	}
	
	/**
	 * 校验终端密码是否合法
	 * 
	 * @param pass
	 * @param deviceType
	 * @return
	 */
	public static boolean checkPassFormatation2(String pass,int deviceType) {
		// Only device types 11 and 17 can pass, and only when pass differs from that type's fixed
		// string below; any other device type is rejected. Comparison is exact, so spacing and
		// letter case must match.
		boolean flag = true;
		if (deviceType == 11) {
			if ("00 00 00 00 00 00 00 00".equals(pass)) {
				flag = false;
			}
		} else if (deviceType == 17) {
			if ("FF FF FF FF FF FF FF FF FF FF FF FF".equals(pass)) {
				flag = false;
			}
		} else {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 校验用户密码是否合法
	 * @param pass
	 * @return
	 */
	public static boolean checkPassFormatation(String pass) {
		// True only for exactly six digits; null gives false rather than throwing.
		return pass==null? false:pass.matches("^\\d{6}$");
	}
	
	/**
	 * 获取渠道
	 * @return
	 */
	public static String getApplicationMetaInfo(Context context,String key) {
		// Reads a manifest meta-data entry, first as a string; if that is null or empty it is read
		// again as an int and turned into text, so numeric values still come back as a string. A
		// key with no int value gives "0".
		ApplicationInfo appInfo = null;
		String info = "";
		try {
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			info = appInfo.metaData.getString(key);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (TextUtils.isEmpty(info)) {
			info = appInfo.metaData.getInt(key) +"";
		}
		return info;
	}
	
	/** 
     * 科学计数法转换 
     *  
     * @param doubleVal 
     *            科学计数 
     * @return String 
     */  
	public static String getEtoDouble(double doubleVal) {
		String str = "0";
		
    	try {
    		// Double.MIN_VALUE is the smallest positive double, not the most negative, and is
    		// treated as zero. String.valueOf gives BigDecimal the shortest decimal form and
    		// toPlainString removes exponent notation, e.g. 12345678.9 prints as 1.23456789E7 but
    		// returns "12345678.9". Longer results are cut, not rounded, to their first 10
    		// characters, and any exception leaves "0".
    		if (doubleVal == Double.MIN_VALUE) {
    			doubleVal = 0;
			}
			// 最多保留前10个字符
			str = new BigDecimal(String.valueOf(doubleVal)).toPlainString().length()>10?
					new BigDecimal(String.valueOf(doubleVal)).toPlainString().substring(0,10):
					new BigDecimal(String.valueOf(doubleVal)).toPlainString();
		} catch (Exception e) {
			
		}
		
    	return str;
    }
    
    
    /**
     * 格式化手机号
     * @param mPhone
     * @return
     */
    public static String formatPhone(String mPhone,Context mContext) {
    	String hssPhone = "";
    	// Null or empty input returns "" at once; otherwise outer whitespace, spaces and dashes
    	// are removed before splitting.
    	if (mPhone != null && ! "".equals(mPhone)) {
			mPhone = mPhone.trim();
			mPhone = mPhone.replace(" ", "");
			mPhone = mPhone.replace("-", "");
		}else {
			return hssPhone;
		}
		try {
			// Splits into 3-4-rest groups, e.g. "138 1234 5678" becomes "138-1234-5678"; fewer
			// than 7 characters makes substring throw.
			hssPhone = mPhone.substring(0,3)+"-"+mPhone.substring(3,7)+"-"+mPhone.substring(7);
		} catch (Exception e) {
			// On that exception the result is the formatted customer-service number from the
			// string resource, not the input.
			hssPhone = formatPhone(mContext.getString(R.string.cshelpphone), mContext);
		}
    	return hssPhone;
    }
    
	/**
	 * 开启蓝牙设备
	 * @param mActivity
	 */
    public static void openBlueTooth(final BaseActivity mActivity) {
    	// 开启系统蓝牙设备
		Intent mIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// Request code 9 is what the activity's onActivityResult receives once the user answers
		// the system enable-Bluetooth prompt.
		mActivity.startActivityForResult(mIntent, 9);
	}
    
    /**
     * 校验手机蓝牙
     * @return 需要蓝牙但蓝牙未开启时返回true
     */
    public static boolean checkBlueTooth() {
    	BluetoothAdapter bluetoothAdapter = BluetoothAdapter
				.getDefaultAdapter();
    	// Device type tags 10 and 11 always get false; any other tag gets true when the phone has
    	// no Bluetooth adapter or it is switched off.
    	return SwipeCardParams.getInstance().getDeviceTypeTag() != 10 &&
    			SwipeCardParams.getInstance().getDeviceTypeTag() != 11 && (bluetoothAdapter == null || !bluetoothAdapter.isEnabled());
    }
    
    /**
	 * 发送广播
	 */
	public static void sendBroadCas(Context context,Intent intent,String actionName) {
		// Replaces any action already on the intent before sending it as an ordinary broadcast.
		intent.setAction(actionName);
		context.sendBroadcast(intent);
	}
	
	/**
	 * 字符串里添加空格
	 * @param str
	 * @return
	 */
	public static String addSpace(String str){
		if(str.length() <2){
			return "";
		}
		String strTemp = str.substring(0,2);
		// Joins two-character pairs with single spaces, e.g. "A1B2C3" becomes "A1 B2 C3"; input
		// shorter than two characters gives "".
		for (int i = 1; i < str.length()/2; i++) {
			strTemp = strTemp + " " + str.substring(i*2,i*2+2);
		}
		return strTemp;
	}
	
	/**
	 * 随机生成解密密钥
	 * @return
	 */
	public static String getSixteenRandom() {
		StringBuilder strBuilder = new StringBuilder();
		SecureRandom random = new SecureRandom();
		
		// Sixteen independent SecureRandom digits, so leading zeros are kept and the result is
		// always 16 characters long.
		for (int i = 0; i < 16; i++) {
			strBuilder.append(random.nextInt(10)+"");
		}
		return strBuilder.toString();
	}
	
	/**
	 * 校验用户是否登录
	 * @return
	 */
	public static boolean isLogin() {
		return HttpHelper.getInstance().getLoginState();
		
	}

	/**
	 * 数字格式化
	 */
	public static String formatNum(double num) {
		DecimalFormat df = new DecimalFormat();
		String style = "##,##0.00";
		df.applyPattern(style);// 将格式应用于格式化器
		// The pattern groups thousands and forces two decimals, e.g. 1234.5 gives "1,234.50" and
		// 0.125 gives "0.12" under DecimalFormat's default half-even rounding; separators follow
		// the default locale.
		return df.format(num);
	}

	/**
	 * 获取appInfo
	 * @param mContext
	 * @param num 0 是获取包版本 1是获取版本号
	 * @return
	 */
	public static String getAppInfo(Context mContext,int num) {
		String pkName = "";
		String returnStr = "";
		try {
			pkName = mContext.getPackageName();
			// num 0 returns versionName, 1 returns versionCode as text, and any other value or a
			// failed lookup returns "".
			switch (num) {
				case 0:
					returnStr = mContext.getPackageManager().getPackageInfo(
							pkName, 0).versionName;
					break;
				case 1:
					returnStr = String.valueOf(mContext.getPackageManager().getPackageInfo(
							pkName, 0).versionCode);
					break;
				default:
					break;
			}
		} catch (Exception e) {
			returnStr = "";
		}
		return returnStr;
	}
	
	/**
	 * 校验银行卡号
	 * @param cardNum
	 */
	public static String checkBankCard(String cardNum) {
		String checkCardResult = "";
		// Returns "" when the number passes; only emptiness and a minimum of 15 characters are
		// checked, with no digit or checksum test.
		if (TextUtils.isEmpty(cardNum)) {
			checkCardResult = "银行卡号为空";
		}else if (cardNum.length()<15) {
			checkCardResult = "银行卡号格式错误";
		}
		
		return checkCardResult;
		
	}
	
	/**
	 * 校验手机号
	 * @param PhoneStr
	 * @return
	 */
	public static String checkPhone(String PhoneStr) {
		String checkPhoneResult = "";
		// After trimming, a valid number has exactly 11 characters and starts with "1"; the
		// characters are not checked to be digits. Input must not be null.
		PhoneStr = PhoneStr.trim();
		if (TextUtils.isEmpty(PhoneStr)) {
			checkPhoneResult = "手机号为空";
		}else if (PhoneStr.length()!=11) {
			checkPhoneResult = "手机号位数不对";
		}else if (!PhoneStr.startsWith("1")) {
			checkPhoneResult = "手机号错误";
		}
		return checkPhoneResult;
	}
	
	
	/**
	 * 校验身份证号
	 * @param creditCardStr
	 * @return
	 */
	public static Boolean checkCreditCardNum(String creditCardStr) {
		if (TextUtils.isEmpty(creditCardStr)) {
			return false;
		}
		// Trimmed input must be 17 digits followed by a digit or X/x, 18 characters in all.
		return creditCardStr.trim().matches("([0-9]{17}([0-9]|X|x))");
	}
	
	/**
	 * 校验交易密码
	 * @param payPassStr
	 */
	public static String checkPayPass(String payPassStr) {
		String checkPayPassResult = "";
		payPassStr = payPassStr.trim();
		// Returns "" when, after trimming, the password is exactly six digits; the length and
		// digit failures share one message. Input must not be null.
		if (TextUtils.isEmpty(payPassStr))
		{
			checkPayPassResult =  "请输入交易密码";
		}
		else if (payPassStr.length()!=6) {
			checkPayPassResult = "交易密码为6位数字";
		}
		else if (!payPassStr.matches("[0-9]{6}")){
			checkPayPassResult = "交易密码为6位数字";
		}
		return checkPayPassResult;
		
	}
	
	/**
	 * 手机号居中隐藏
	 * @param phoneStr
	 * @return
	 */
	public static String centerHidePhone(String phoneStr) {
		String resultStr = "";
		// Masks only input that checkPhone accepts, e.g. "13812345678" becomes "138****5678";
		// anything else is logged and gives "".
		if ("".equals(checkPhone(phoneStr))) {
			resultStr = phoneStr.substring(0,3)+"****" +phoneStr.substring(7);
			
		}else {
			
			LogUtils.print("error","手机号错误");
		}
		return resultStr;
		
	}
	
	/**
	 * 身份证号居中隐藏
	 * @param creditCardNum
	 * @return
	 */
	public static String centerHideCreditCard(String creditCardNum) {
		String reultStr = "";
		if (checkCreditCardNum(creditCardNum)) {
			// Keeps the first three characters and the one at index 17 with fourteen stars
			// between, e.g. "123456789012345678" becomes "123**************8"; invalid input is
			// logged and gives "".
			reultStr = creditCardNum.substring(0,3)+"**************" +creditCardNum.substring(17);
		}else {
			LogUtils.print("error", "身份证号错误");
		}
		
		return reultStr;
		
	}
	
	/**
	 * 银行卡号居中隐藏
	 * @param bankCardNun
	 * @return
	 */
	public static String centerHideBankCard(String bankCardNun) {
		String strTemp = bankCardNun.replace(" ", "");
		String strPad = "";
		// Spaces are removed first, then one star is added for each character beyond the ten kept
		// (six at the front, four at the end), so "6222 0000 1111 2222" becomes
		// "622200******2222". Input needs at least ten characters after removing spaces.
		for (int i = 0; i < strTemp.trim().length()-10; i++) {
			strPad = strPad + "*";
		}
		strTemp = strTemp.substring(0,6)+ strPad + strTemp.substring(strTemp.trim().length()-4);
		return strTemp;
		
	}

	/**
	 *  获取当前日期
	 * @param flag 0 获取日期  1 获取时间
	 * @return
	 */
	public static String getDateOrTime(int flag) {

		Date date = new Date();
		String str = "";
		// Formats the current moment in the default time zone: flag 0 gives a six-character yyMMdd
		// date, any other flag an HHmmss time.
		if (flag == 0) {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyMMdd");
            str = sDateFormat.format(date);
        } else {
            SimpleDateFormat sDateFormat = new SimpleDateFormat("HHmmss");
            str = sDateFormat.format(date);
        }


		return str;
	}

	/**
	 * True only when oldDate is strictly earlier than newDate, both parsed as yyyy-MM-dd, the
	 * pattern getDate produces; equal dates or a parse failure give false.
	 */
	public static boolean CompareDate(String oldDate, String newDate) {

		boolean flag = false;
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		try {
			Date date1 = sdf.parse(oldDate);
			Date date2 = sdf.parse(newDate);
			if (date1.getTime() < date2.getTime()) { // 得到毫秒数
				flag = true;
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}

		return flag;
	}



	/**
	 * Opens url with whichever app handles ACTION_VIEW for it; startActivity throws when no app
	 * can handle the URI.
	 */
	public static void startIntent(String url, Context context) {

		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);

		// Passing the package name as Browser.EXTRA_APPLICATION_ID lets the browser reuse one
		// window for links from this app.
		intent.putExtra(Browser.EXTRA_APPLICATION_ID, context.getPackageName());
		context.startActivity(intent);
	}

	/**
	 *  获取当前日期
	 * @return
	 */
	public static String getDate() {

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		Date curDate = new Date(System.currentTimeMillis());

		return dateFormat.format(curDate);
	}

	/**
	 * 判断是否是邮箱
	 * @param email
	 * @return
	 */
	public static Boolean isEmail(String email) {
		// Local part allows letters, digits, underscore, dash and dot; the domain is either dotted
		// labels or a bracketed dotted numeric prefix, ending in 2-4 letters or 1-3 digits and an
		// optional closing bracket. Input must not be null.
		String exp = "^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\."
				+ "[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)"
				+ "+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$";
		return email.matches(exp);
	}

	/**
	 * 判断是否是手机
	 * @param phone 手机号
	 * @return
	 */
	public static Boolean isPhone(String phone) {

		// Requires a leading 1, one digit from 3 to 9, then exactly nine digits (11 in all).
		// matches() tests the whole string.
		String exp = "^[1][3-9]\\d{9}";

		return phone.matches(exp);
	}

	/**
	 *  动态设置LisView的高度
	 * @param listView
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter != null) {
			int totalHeight = 0;
			for (int i = 0; i < listAdapter.getCount(); i++) {
				View listItem = listAdapter.getView(i,null,listView);
				// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height;
				// each row is built fresh because no convertView is given.
				listItem.measure(0, 0);
				totalHeight += listItem.getMeasuredHeight();
			}

			ViewGroup.LayoutParams params = listView.getLayoutParams();
			// Adds one divider between each pair of rows so the list can show every row without
			// scrolling itself, e.g. 3 rows of 100 px with 2 px dividers give 304 px.
			params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
			listView.setLayoutParams(params);
		}
	}


	/**
	 * 单位转换
	 * @param context
	 * @param unit
	 * @param size
	 * @return
	 */
	public static float getRawSize(Context context,int unit,float size){
		Resources r = context.getResources();
		// unit is a TypedValue COMPLEX_UNIT_ constant; the result is raw, unrounded pixels for the
		// current display metrics.
		return TypedValue.applyDimension(unit, size, r.getDisplayMetrics());
	}


	/**
	 * 根据手机的分辨率从 sp(缩放像素) 的单位 转成为 px(像素)
	 * @param context
	 * @param spValue
	 * @return
	 */
	public static int sp2px(Context context, float spValue) {
		float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
		// scaledDensity includes the user's font-size setting; adding 0.5 before the int cast
		// rounds half up for positive values, e.g. 15 sp at 1.5 is 22.5 and returns 23.
		return (int) (spValue * fontScale + 0.5f);
	}


	/**
	 * 根据手机的分辨率从 dp(显示的像素) 的单位 转成为 px(像素)
	 * @param context
	 * @param dpValue
	 * @return
	 */
	public static int dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Same rounding with density alone, e.g. 10 dp at density 2.75 is 27.5 and returns 28.
		return (int) (dpValue * scale + 0.5f);
	}

	/**
	 * 根据手机的分辨率从 px(像素) 的单位 转成为 sp(缩放像素)
	 * @param context
	 * @param pxValue
	 * @return
	 */
	public static int px2sp(Context context, float  pxValue){

		float  fontScale  = context.getResources().getDisplayMetrics().scaledDensity;

		// Inverse of sp2px with the same rounding, e.g. 45 px at scaledDensity 2.0 is 22.5 and
		// returns 23.
		return ( int ) (pxValue  / fontScale  + 0.5f );

	}

}
