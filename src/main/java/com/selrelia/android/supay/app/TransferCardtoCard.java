/*
 * Holds the payee and payer details for one card-to-card transfer in a single shared object:
 * receiving card, receiver name, sender name, order amount and ID number. All values are plain
 * strings that are stored as given and never cleared here.
 */
package com.selrelia.android.supay.app;

/**
 * 卡转卡个人收款信息。使用单例模式，保证只有一个对象。
 */
public class TransferCardtoCard {

	private static TransferCardtoCard instance = null;

	private String recCardId;
	private String recName;
	private String sendName;
	/**
	 * The amount stays a string, and no format or range is enforced in this class.
	 */
	private String ordAmt;
	private String idNo;
	
	/**
	 * 单例模式
	 * @return 返回单例对象
	 */
	public static TransferCardtoCard getInstance() {
		if (instance==null) {
			instance = new TransferCardtoCard();
		}
		return instance;
	}
	
	public String getRecCardId() {
		return recCardId;
	}

	public void setRecCardId(String recCardId) {
		this.recCardId = recCardId;
	}

	public String getRecName() {
		return recName;
	}

	public void setRecName(String recName) {
		this.recName = recName;
	}

	public String getSendName() {
		return sendName;
	}

	public void setSendName(String sendName) {
		this.sendName = sendName;
	}

	public String getIdNo() {
		return idNo;
	}

	public void setIdNo(String idNo) {
		this.idNo = idNo;
	}

	public String getOrdAmt() {
		return ordAmt;
	}

	public void setOrdAmt(String ordAmt) {
		this.ordAmt = ordAmt;
	}

}
