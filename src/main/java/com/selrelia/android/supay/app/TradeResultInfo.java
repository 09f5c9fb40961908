/*
 * Keeps the details of a completed trade in one shared object, so one screen can set them and a
 * later screen can read them. Fields are plain strings: order id, bank, card type and number, date
 * and time, batch id, auth code, reference number, IC data and the success message. Nothing in
 * this class clears them, so values stay until they are overwritten.
 */
package com.selrelia.android.supay.app;

//成功后返回的必要字段
public class TradeResultInfo {
	private static TradeResultInfo _tradeResultInfo = null;
	/**
	 * Creates the instance on the first call and returns that same object on every later call, so
	 * all callers share one set of fields.
	 */
	public static TradeResultInfo getInstance(){
		if(_tradeResultInfo == null) _tradeResultInfo = new TradeResultInfo();
		return _tradeResultInfo;
	}

	private String ordId;
	private String bankName;
	private String carType;  //卡类型
	private String payCardId; //银行卡号
	private String transDate;  //交易日期
	private String transTime;  //交易时间
	private String batchId;
	private String authCode;
	private String refNo;
	private String ic55data;
	
	private String tradeDesc;//交易成功返回的信息
	
	/**
	 * The accessors only store and return references and do no checking or formatting, so a field
	 * that was never set returns null.
	 */
	public String getOrdId() {
		return ordId;
	}
	public void setOrdId(String ordId) {
		this.ordId = ordId;
	}
	public String getBankName() {
		return bankName;
	}
	public void setBankName(String bankName) {
		this.bankName = bankName;
	}
	public String getCarType() {
		return carType;
	}
	public void setCarType(String carType) {
		this.carType = carType;
	}
	public String getPayCardId() {
		return payCardId;
	}
	public void setPayCardId(String payCardId) {
		this.payCardId = payCardId;
	}
	public String getTransDate() {
		return transDate;
	}
	public void setTransDate(String transDate) {
		this.transDate = transDate;
	}
	public String getTransTime() {
		return transTime;
	}
	public void setTransTime(String transTime) {
		this.transTime = transTime;
	}
	public String getBatchId() {
		return batchId;
	}
	public void setBatchId(String batchId) {
		this.batchId = batchId;
	}
	public String getAuthCode() {
		return authCode;
	}
	public void setAuthCode(String authCode) {
		this.authCode = authCode;
	}
	public String getRefNo() {
		return refNo;
	}
	public void setRefNo(String refNo) {
		this.refNo = refNo;
	}
	public String getIc55data() {
		return ic55data;
	}
	public void setIc55data(String ic55data) {
		this.ic55data = ic55data;
	}
	public String getTradeDesc() {
		return tradeDesc;
	}
	public void setTradeDesc(String tradeDesc) {
		this.tradeDesc = tradeDesc;
	}
	
}
