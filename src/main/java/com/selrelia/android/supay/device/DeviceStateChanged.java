/*
 * Defines the callback through which device and card-reader events reach the app as integer codes,
 * with one constant per event. The codes run from 2000 to 2026 without gaps, so each value stands
 * for exactly one event.
 */
package com.selrelia.android.supay.device;

/**
 * 设备状态接口
 */
public interface DeviceStateChanged {
	public static final int NOSEARCHBLUETOOTH = 2000;// 未找到蓝牙设备
	public static final int SEARCHBLUETOOTH = 2001;// 搜索到蓝牙
	public static final int INITBLUETOOTH = 2002;// 初始化音频设备
	public static final int INITSUCCESS = 2003;// 初始化成功
	public static final int DISCONNECTBYCLIENT = 2004;// 设备被客户主动断开！
	public static final int DISCONNECTBYERROR = 2005;// 设备链接异常断开！
	public static final int INSERWORKKEYERROR = 2006;// 写入工作密钥失败！
	public static final int INSERWORKKEYSUUCESS = 2007;// 写入工作密钥成功！
	public static final int REQSWIPECARDSUUCESS = 2008;// 请求刷卡成功！
	/**
	 * Failure counterpart of REQSWIPECARDSUUCESS (2008), with code 2009.
	 */
	public static final int REQSWIPECARDFAILD = 2009;
	public static final int SWIPESUCCESS = 2010;// 刷卡成功
	public static final int SWIPEFAILED = 2011;// 刷卡失败
	public static final int INPUTPASSWORDSUCCESS = 2012;// 输入密码成功
	public static final int INPUTPASSWORDFAILED = 2013;// 输入密码失败
	public static final int INPUTPASSWORDCANCEL = 2014;// 输入密码取消
	public static final int AUDIOCONNECTFAILED = 2015;// 音频连接失败（无法连接音频设备或者磁头密钥有问题）
	public static final int CONROLLERDISCONNNECTFAILED = 2016;// controller 断开 失败
	public static final int CONROLLERDISCONNNECTSUCCESS = 2017;// controller 断开 成功
	public static final int GETDEVICESNSUCCESS = 2018;// 获取SN 成功！
	public static final int DEVICECONNECTFAILED = 2019;// 设备连接异常断开！
	public static final int INCONNECRAUDIODEVICE = 2020;// 正在连接音频设备，请勿操作！
	public static final int BLUETOOTHCANCELOPERATION = 2021;// 用户取消连接蓝牙设备
	public static final int NETCONNECTERROR = 2022;// 联网异常
	public static final int KSNISNULL = 2023;//获取KSN为空
	public static final int CHANGECARDTYPE = 2024;//获取刷卡方式错误
	public static final int ICHUANGCANCEL = 2025;//删除IC卡
	public static final int ICISREADING =2026; //插卡或接触卡读卡中

	/**
	 * Called with one of the codes above. Within these files, only Me3xDeviceDriver calls it,
	 * passing DISCONNECTBYCLIENT or DISCONNECTBYERROR when a connection closes.
	 */
	public void onDeviceStateChanged(int deviceState);
}
