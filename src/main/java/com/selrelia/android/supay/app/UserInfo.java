/*
 * Holds the signed-in user's and device's attributes in one shared instance that getInstance
 * creates on first use and clearInfo drops, so the next getInstance starts empty. Setters store
 * values and getters return them unchanged, except getFatore, which turns null into an empty
 * string. Most fields are strings or lists of string maps. The array, lists and maps are stored
 * and returned by reference, so a caller changing one changes what every other holder of the
 * instance sees. toString joins most fields into one line but leaves out uid, mac, devType,
 * longitude, latitude and respCodeMap.
 */
package com.selrelia.android.supay.app;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 用户信息
 */
public class UserInfo {

	/**
	 * Every field except longitude and latitude starts as null, so its getter returns null until
	 * the matching setter has run.
	 */
	private String memberId = null;

	private String gaCustId = null;

	private String fssCustId = null;

	private String devsId = null;

	private String mobileNo = null;

	private String isNeedTxpass = null;

	private String legalName = null;

	private String idType = null;

	private String idNo = null;

	private String merchName = null;

	private String minCashAmt = null;

	private String maxCashAmt = null;

	private String authStat = null;

	private String isApprove = null;

	private String devType = null;
	
	/**
	 * Longitude and latitude start as empty strings instead of null, so code reading them before a
	 * location is set gets an empty string.
	 */
	private String longitude = "";
	
	private String latitude = "";
	
	
	// 商户可用的业务类型信息
	private List<Map<String, String>> businessTypeList = null;

	// 银行卡列表信息
	private List<Map<String, String>> bankList = null;

	// 支付银行卡列表
	private List<Map<String, String>> payBankList = null;

	// 信用卡银行卡列表
	private List<Map<String, String>> creditBankList = null;

	// 商户权限列表
	private String[] authList = null;

	// 是否需要白条
	private String isBW = null;

	// 用户是否已经设置过支付密码
	private String isSetPassWord = null;

	/**
	 * fatore is the only field whose getter hides null; getFatore returns an empty string until
	 * setFatore stores a non-null value.
	 */
	private String  fatore = null;
	
	// 通信方式
	private String networkType = null;
	
	// 设备分辨率
	private String screenResolution = null;
	
	// 手机屏幕像素密度DPI
	private String dpi = null;
	
	// 错误码map
	private Map<String, String> respCodeMap ;

	/**
	 * uid and mac are not part of toString, so they never appear in the logged summary.
	 */
	private String uid;
	// mac地址
	private String mac;


	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}
	/**
	 * The map itself is returned, so edits made through this reference change the stored
	 * error-code map.
	 */
	public Map<String, String> getRespCodeMap() {
		return respCodeMap;
	}

	public void setRespCodeMap(Map<String, String> respCodeMap) {
		this.respCodeMap = respCodeMap;
	}
	
	
	
	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}


	/******************************************/
	public static UserInfo getInstance() {
		
		// The instance is built only when the static reference is null, that is on the first call
		// or on the first call after clearInfo.
		if (uInfo == null) {
			uInfo = new UserInfo();
		}

		return uInfo;
	}

	public void clearInfo() {

		// Only the static reference is cleared; this object keeps its values, and code still
		// holding it keeps seeing them, while the next getInstance builds a new instance with
		// every field back at its default.
		uInfo = null;
	}

	/**
	 * Declared after the methods that use it, which Java allows; it starts as null, so nothing
	 * exists before the first getInstance.
	 */
	private static UserInfo uInfo = null;

	/******************************************/

	public String[] getAuthList() {
		// The array is returned as is, so writing into it changes the stored permission list.
		return authList;
	}

	public void setAuthList(String[] authList) {
		this.authList = authList;
	}

	/******************************************/

	public String getMemberId() {
		return memberId;
	}

	public void setMemberId(String memberId) {
		this.memberId = memberId;
	}

	public String getGaCustId() {
		return gaCustId;
	}

	public void setGaCustId(String gaCustId) {
		this.gaCustId = gaCustId;
	}

	public String getFssCustId() {
		return fssCustId;
	}

	public void setFssCustId(String fssCustId) {
		this.fssCustId = fssCustId;
	}

	public String getDevsId() {
		return devsId;
	}

	public void setDevsId(String devsId) {
		this.devsId = devsId;
	}

	public String getMobileNo() {
		return mobileNo;
	}

	public void setMobileNo(String mobileNo) {
		this.mobileNo = mobileNo;
	}

	public String getIsNeedTxpass() {
		return isNeedTxpass;
	}

	public void setIsNeedTxpass(String isNeedTxpass) {
		this.isNeedTxpass = isNeedTxpass;
	}

	public String getLegalName() {
		return legalName;
	}

	public void setLegalName(String legalName) {
		this.legalName = legalName;
	}

	public String getIdType() {
		return idType;
	}

	public void setIdType(String idType) {
		this.idType = idType;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getMerchName() {
		return merchName;
	}

	public void setMerchName(String merchName) {
		this.merchName = merchName;
	}

	public String getMinCashAmt() {
		return minCashAmt;
	}

	public void setMinCashAmt(String minCashAmt) {
		this.minCashAmt = minCashAmt;
	}

	public String getMaxCashAmt() {
		return maxCashAmt;
	}

	public void setMaxCashAmt(String maxCashAmt) {
		this.maxCashAmt = maxCashAmt;
	}

	public String getAuthStat() {
		return authStat;
	}

	public void setAuthStat(String authStat) {
		this.authStat = authStat;
	}

	public String getIsApprove() {
		return isApprove;
	}

	public void setIsApprove(String isApprove) {
		this.isApprove = isApprove;
	}

	public String getDevType() {
		return devType;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public List<Map<String, String>> getBusinessTypeList() {
		return businessTypeList;
	}

	public void setBusinessTypeList(List<Map<String, String>> businessTypeList) {
		this.businessTypeList = businessTypeList;
	}

	public List<Map<String, String>> getBankList() {
		return bankList;
	}

	public void setBankList(List<Map<String, String>> bankList) {
		this.bankList = bankList;
	}

	public List<Map<String, String>> getPayBankList() {
		return payBankList;
	}

	public void setPayBankList(List<Map<String, String>> payBankList) {
		this.payBankList = payBankList;
	}

	public List<Map<String, String>> getCreditBankList() {
		return creditBankList;
	}

	public void setCreditBankList(List<Map<String, String>> creditBankList) {
		this.creditBankList = creditBankList;
	}

	public String getIsBW() {
		return isBW;
	}

	public void setIsBW(String isBW) {
		this.isBW = isBW;
	}
	
	public String getIsSetPassWord() {
		return isSetPassWord;
	}

	public void setIsSetPassWord(String isSetPassWord) {
		this.isSetPassWord = isSetPassWord;
	}

	public String getFatore() {
		// Maps a null value to an empty string, so callers can concatenate or compare the result
		// without a null check.
		return fatore ==null?"":fatore;
	}

	public void setFatore(String fatore) {
		this.fatore = fatore;
	}
	
	public String getNetworkType() {
		return networkType;
	}

	public void setNetworkType(String networkType) {
		this.networkType = networkType;
	}

	public String getScreenResolution() {
		return screenResolution;
	}

	public void setScreenResolution(String screenResolution) {
		this.screenResolution = screenResolution;
	}

	public String getDpi() {
		return dpi;
	}

	public void setDpi(String dpi) {
		this.dpi = dpi;
	}

	@Override
	public String toString() {
		// Arrays.toString is used for authList so its entries are printed rather than the array's
		// identity; the lists print through their own toString.
		return "UserInfo [authList=" + Arrays.toString(authList)
				+ ", memberId=" + memberId
				+ ", gaCustId=" + gaCustId + ", fssCustId=" + fssCustId
				+ ", devsId=" + devsId + ", mobileNo=" + mobileNo
				+ ", isNeedTxpass=" + isNeedTxpass + ", legalName=" + legalName
				+ ", idType=" + idType + ", idNo=" + idNo + ", merchName="
				+ merchName + ", minCashAmt=" + minCashAmt + ", maxCashAmt="
				+ maxCashAmt + ", authStat=" + authStat + ", isApprove="
				+ isApprove + ", businessTypeList=" + businessTypeList
				+ ", bankList=" + bankList + ", payBankList=" + payBankList
				+ ", creditBankList=" + creditBankList + ", isBW=" + isBW
				+ ", isSetPassWord=" + isSetPassWord + ", fatore=" + fatore
				+", networkType=" + networkType + ", screenResolution=" + screenResolution
				+ ", dpi=" + dpi
				+ "]";
	}

	

}
