/*
 * Holds process-wide settings for a card transaction in one lazily created instance: swipe mode,
 * device type tag, trade amount, business type, key-check and working-key strings, bound device
 * serial, card type and payer details. Callers read and write them through getters and setters,
 * and SimpleTransferListener reads the device type tag, swipe mode and trade amount to decide on
 * PIN entry and its prompt.
 */
package com.selrelia.android.supay.device;

public class SwipeCardParams {

	private static SwipeCardParams _SwipeCardParams;

	/**
	 * The instance is created on first call and kept for the life of the process, so values set
	 * for one transaction remain until a caller changes them.
	 */
	public static SwipeCardParams getInstance() {
		if (_SwipeCardParams == null) {
			_SwipeCardParams = new SwipeCardParams();
		}

		return _SwipeCardParams;
	}

	private String deviceToConnect;

	/**
	 * The type code and its display name default as a pair, but they are set separately, so a
	 * caller changing one must also set the other.
	 */
	private String businessType = "01";
	/**
	 * In SimpleTransferListener, 0 prompts for the PIN alone, 2 adds the amount to the prompt, and
	 * 1 skips PIN entry after a stripe read.
	 */
	private int swipeMode = 0;
	private String businessTypeName = "房租";
	
	/**
	 * The default of 11 is the value SimpleTransferListener checks, so PIN entry on the device is
	 * on unless a caller changes it.
	 */
	private int deviceTypeTag = 11;

	/**
	 * Kept as text and shown as-is in the mode-2 PIN prompt; nothing here parses or checks it.
	 */
	private String tradeAmount = "1.00";

	/**
	 * 金额付款时用到的参数
	 * **/
	private String tradeAmountPayUserName;
	private String tradeAmountPayUserID;
	
	/**
	 * These key strings are kept as plain text; this class does not check their length or format.
	 */
	private String pinkvc = "YOUR_PIN_KCV";
	private String workkvc = "YOUR_WORK_KCV";
	private String workingkeyDataPin = "YOUR_WORKING_KEY_PIN";
	private String workingkeyDataTrack = "YOUR_WORKING_KEY_TRACK";

	private String bundDeviceSN = "";

	/**
	 * Starts at 0; SimpleTransferListener sets it to 1 on each chip online request.
	 */
	private int cardType;

	/**
	 * Public field with no accessor, so callers read and write it directly.
	 */
	public boolean isDeviceConnect;
	private boolean isSignForOneLogin = false;

	private int swipecardTradeType;

	private String pan = "";

	public String getDeviceToConnect() {
		return deviceToConnect;
	}

	public int getSwipeMode() {
		return swipeMode;
	}

	public void setSwipeMode(int swipeMode) {
		this.swipeMode = swipeMode;
	}

	public void setDeviceToConnect(String deviceToConnect) {
		this.deviceToConnect = deviceToConnect;
	}

	public int getDeviceTypeTag() {
		return deviceTypeTag;
	}

	public void setDeviceTypeTag(int deviceTypeTag) {
		this.deviceTypeTag = deviceTypeTag;
	}

	public String getTradeAmount() {
		return tradeAmount;
	}

	public void setTradeAmount(String tradeAmount) {
		this.tradeAmount = tradeAmount;
	}

	public String getPinkvc() {
		return pinkvc;
	}

	public void setPinkvc(String pinkvc) {
		this.pinkvc = pinkvc;
	}

	public String getWorkkvc() {
		return workkvc;
	}

	public void setWorkkvc(String workkvc) {
		this.workkvc = workkvc;
	}

	public String getWorkingkeyDataPin() {
		return workingkeyDataPin;
	}

	public void setWorkingkeyDataPin(String workingkeyDataPin) {
		this.workingkeyDataPin = workingkeyDataPin;
	}

	public String getWorkingkeyDataTrack() {
		return workingkeyDataTrack;
	}

	public void setWorkingkeyDataTrack(String workingkeyDataTrack) {
		this.workingkeyDataTrack = workingkeyDataTrack;
	}

	public String getBundDeviceSN() {
		return bundDeviceSN;
	}

	public void setBundDeviceSN(String bundDeviceSN) {
		this.bundDeviceSN = bundDeviceSN;
	}

	public String getBusinessType() {
		return businessType;
	}

	public void setBusinessType(String businessType) {
		this.businessType = businessType;
	}

	public String getBusinessTypeName() {
		return businessTypeName;
	}

	public void setBusinessTypeName(String businessTypeName) {
		this.businessTypeName = businessTypeName;
	}

	public int getCardType() {
		return cardType;
	}

	public void setCardType(int cardType) {
		this.cardType = cardType;
	}

	public int getSwipecardTradeType() {
		return swipecardTradeType;
	}

	public void setSwipecardTradeType(int swipecardTradeType) {
		this.swipecardTradeType = swipecardTradeType;
	}

	public String getTradeAmountPayUserName() {
		return tradeAmountPayUserName;
	}

	public void setTradeAmountPayUserName(String tradeAmountPayUserName) {
		this.tradeAmountPayUserName = tradeAmountPayUserName;
	}

	public String getTradeAmountPayUserID() {
		return tradeAmountPayUserID;
	}

	public void setTradeAmountPayUserID(String tradeAmountPayUserID) {
		this.tradeAmountPayUserID = tradeAmountPayUserID;
	}

	public String getPan() {
		return pan;
	}

	public void setPan(String pan) {
		this.pan = pan;
	}

	public boolean isSignForOneLogin() {
		return isSignForOneLogin;
	}

	public void setSignForOneLogin(boolean isSignForOneLogin) {
		this.isSignForOneLogin = isSignForOneLogin;
	}

}
