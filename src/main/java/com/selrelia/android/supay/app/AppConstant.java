/*
 * Holds app-wide constants as static fields: the minimum amount that can be entered, values used
 * to encrypt passwords, version and platform strings, the device model, and key names for intent
 * extras and SharedPreferences. It extends Application, but the class adds no behaviour of its
 * own.
 */
package com.selrelia.android.supay.app;

import android.app.Application;
import android.os.Build;

/**
 * Description: 程序级常量
 */
public class AppConstant extends Application {	
	//录入的金额不低于3元
	public static final double minAmount = 3.00;
	
	//以下为密码加密中用到的key
	public static final String key = "YOUR_KEY";
	//盐值
	public static final String saltValue = "YOUR_SALT";
	
	public static final String appVersion = "1.2.3";   //版本号
	
	public static final String appPlatform = "android";// 系统平台
	
	/**
	 * Read once from Build.MODEL when the class is loaded, and fixed for the life of the process.
	 */
	public static final String model = Build.MODEL;  // 设备型号
	
	//intent传值标志
	public static final String TO_ACTIVITY_FLAG = "toAvtivityFlag";
	
	public static final String SP_LOGIN_PHONE_NUMBER = "sp_login_phone_number";   //sharedPreference中存放登录的用户信息
	public static final String SP_IS_REMEMBER_PHONE_NUMBER = "sp_is_remember_phone_number";   //sharedPreference中用户选择是否记住输入框中的登录手机号
	public static final String CS_HELP_PHONE = "cs_help_phone";   //客服帮助电话
	
	public static final String[] chkType = { "1", "2", "3", "4", "5" };

	public static final String[] stepFlag = { "0", "1" };
}
