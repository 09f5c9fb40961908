/*
 * Single shared holder for the data of the last card read: card number, expiry, sequence number,
 * hex track 2 and 3, hex IC data and the hex encrypted PIN. SimpleTransferListener fills it as
 * reads and PIN entry finish, and clearData resets every field to "".
 */
package com.selrelia.android.supay.device;

/**
 * 刷卡的结果类.
 */
public class SwipeCardResult {
	
	private static SwipeCardResult _SwipeCardResult;
	public static SwipeCardResult getInstance(){
		if(_SwipeCardResult == null){
			_SwipeCardResult = new SwipeCardResult();
		}
		
		return _SwipeCardResult;
	}

	// 卡号
	private String payCardId = "";
	// 有效期
	private String cardExpiration = "";
	// 卡序列号
	private String cardSequenceNo = "";
	// 二磁道
	private String track2Data = "";
	// 三磁道
	private String track3Data = "";

	/**
	 * Hex string of the packed IC TLV data, set only by chip reads.
	 */
	private String iccData = "";

	/**
	 * Hex dump of the encrypted PIN that doPinInput stores.
	 */
	private String carPwd = "";

	public String getPayCardId() {
		return payCardId;
	}

	public void setPayCardId(String payCardId) {
		this.payCardId = payCardId;
	}

	public String getCardExpiration() {
		return cardExpiration;
	}

	public void setCardExpiration(String cardExpiration) {
		this.cardExpiration = cardExpiration;
	}

	public String getCardSequenceNo() {
		return cardSequenceNo;
	}

	public void setCardSequenceNo(String cardSequenceNo) {
		this.cardSequenceNo = cardSequenceNo;
	}

	public String getTrack2Data() {
		return track2Data;
	}

	public void setTrack2Data(String track2Data) {
		this.track2Data = track2Data;
	}

	public String getTrack3Data() {
		return track3Data;
	}

	public void setTrack3Data(String track3Data) {
		this.track3Data = track3Data;
	}

	public String getIccData() {
		return iccData;
	}

	public void setIccData(String iccData) {
		this.iccData = iccData;
	}

	public String getCarPwd() {
		return carPwd;
	}

	public void setCarPwd(String carPwd) {
		this.carPwd = carPwd;
	}

	/**
	 * Setters overwrite only the fields a read supplies; for example, a stripe read leaves iccData
	 * and cardSequenceNo from an earlier chip read, so clear between transactions.
	 */
	public void clearData() {
		setPayCardId("");
		setCardExpiration("");
		setCardSequenceNo("");
		setTrack2Data("");
		setTrack3Data("");
		setIccData("");
		setCarPwd("");
	}

}
