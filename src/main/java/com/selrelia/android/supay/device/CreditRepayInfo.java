/*
 * Single shared holder for one credit card repayment: card id, name, amount and id, all kept as
 * strings. getInstance creates the instance on first call, and values stay for the life of the
 * process until they are overwritten.
 */
package com.selrelia.android.supay.device;

/**
 * 信用卡还款信息。使用单例模式，保证只有一个对象。
 */
public class CreditRepayInfo {

	private static CreditRepayInfo instance = null;

	private String creditCardId;
	private String name;
	private String amount;
	private String id;

	public static CreditRepayInfo getInstance() {
		if (instance == null) {
			instance = new CreditRepayInfo();
		}
		return instance;
	}

	public String getCreditCardId() {
		return creditCardId;
	}

	public void setCreditCardId(String creditCardId) {
		this.creditCardId = creditCardId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	/** 身份证号 */
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}
}
