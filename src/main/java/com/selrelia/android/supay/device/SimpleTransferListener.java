/*
 * Receives card-reader callbacks for chip (EMV) and magnetic-stripe reads, copies the card data
 * into the shared SwipeCardResult instance, and reports each outcome as an integer state to the
 * DeviceStateChanged receiver given at construction. For a chip card, onRequestOnline packs the IC
 * data into a hex TLV string, reads track data from the device controller, and then runs
 * doPinInput when the device type tag is 11. onRespMagneticCard does the same for a stripe read,
 * but skips PIN entry when swipe mode is 1. doPinInput gets a PIN from the device through a
 * blocking inputPwd call and stores the encrypted PIN as hex. Controller requests for PIN entry,
 * application selection or confirmation cancel the EMV flow.
 */
package com.selrelia.android.supay.device;

import com.selrelia.android.supay.utils.LogUtils;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.conn.DeviceConnType;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.Dump;
import com.newland.mtype.util.ISOUtils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SimpleTransferListener implements TransferListener {

	String pininputString;
	/**
	 * Device whose controller supplies track text, PIN entry and connection parameters; every
	 * device call in this class goes through it.
	 */
	private AbstractDevice connected_device;
	/**
	 * Receiver for every state code this listener sends, including codes passed through
	 * deviceStateChanged.
	 */
	private DeviceStateChanged onDeviceStateChanged;

	public SimpleTransferListener(AbstractDevice device,
			DeviceStateChanged myDeviceStateChanged) {
		this.connected_device = device;
		this.onDeviceStateChanged = myDeviceStateChanged;
	}

	@Override
	public void onQpbocFinished(EmvTransInfo context) {
	}

	/**
	 * Static, so it is shared by all instances and overwritten by each chip read and each non-null
	 * stripe result.
	 */
	public static SwipResult mSwipResult;
	/**
	 * Set only in onRequestOnline, to the controller of the most recent online request.
	 */
	public static EmvTransController mEmvTransController;

	@Override
	public void onEmvFinished(boolean isSuccess, EmvTransInfo context)
			throws Exception {
		// Only failure sends a state here; a successful finish sends nothing from this method.
		if (!isSuccess) {
			onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.REQSWIPECARDFAILD);
		}
	}

	@Override
	public void onError(EmvTransController controller, Exception e) {
	}

	@Override
	public void onFallback(EmvTransInfo context) throws Exception {
		// Fallback sends the same code as a failed EMV finish, so the receiver cannot tell the two
		// apart.
		onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.REQSWIPECARDFAILD);
	}

	@Override
	public void onRequestOnline(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		mEmvTransController = controller;

		// Card type 1 is set on each online request; the stripe path in this class never sets card
		// type.
		SwipeCardParams.getInstance().setCardType(1);

		// IC卡55域数据
		TLVPackage tp = ICFieldConstructor.createIC55TLVPackage(context);
		// The TLV package is packed to bytes and stored as an uppercase-or-lowercase hex string as
		// ISOUtils produces it, not as raw bytes.
		final String tlvStr = ISOUtils.hexString(tp.pack());
		SwipeCardResult.getInstance().setIccData(tlvStr);

		// 卡序列号
		SwipeCardResult.getInstance().setCardSequenceNo(
				context.getCardSequenceNumber());

		// 磁条信息
		if (context.getTrack_2_eqv_data() != null) {
		}
		// Track data comes from the controller rather than from the EMV context; SWIPESUCCESS is
		// sent only when this read returns non-null.
		mSwipResult = connected_device.getController().getTrackText(1);
		if (mSwipResult != null) {
			byte[] track2 = mSwipResult.getSecondTrackData();
			byte[] track3 = mSwipResult.getThirdTrackData();
			// The log shows asterisks when track 2 exists and an empty string when it does not, so
			// the track content never reaches the log.
			LogUtils.print("", "二磁道IC卡:"
					+ ((track2 == null) ? "" : "******"));

			// A missing track is stored as "" rather than null, so readers of SwipeCardResult need
			// only check for empty.
			SwipeCardResult.getInstance().setTrack2Data(
					(track2 == null) ? "" : Dump.getHexDump(track2));
			SwipeCardResult.getInstance().setTrack3Data(
					(track3 == null) ? "" : Dump.getHexDump(track3));
			SwipeCardResult.getInstance().setPayCardId(
					mSwipResult.getAccount().getAcctNo());
			SwipeCardResult.getInstance().setCardExpiration(
					mSwipResult.getValidDate());
			// Sent after every field is stored, so a receiver reading SwipeCardResult on this
			// state sees the complete read.
			onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.SWIPESUCCESS);
		}

		// 该设备类型需在设备上输入密码
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11) {
			// Any exception from PIN entry becomes INPUTPASSWORDFAILED instead of leaving the
			// callback.
			try {
				doPinInput(mSwipResult);
			} catch (Exception e) {
				onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.INPUTPASSWORDFAILED);
			}
		}
	}

	@Override
	public void onRequestPinEntry(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		// The same cancel is used for application selection and confirmation below; the PIN is
		// collected through doPinInput instead of the controller's own PIN step.
		controller.cancelEmv();
	}

	@Override
	public void onRequestSelectApplication(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		controller.cancelEmv();
	}

	@Override
	public void onRequestTransferConfirm(EmvTransController controller,
			EmvTransInfo context) throws Exception {
		controller.cancelEmv();
	}

	@Override
	public void onOpenCardreaderCanceled() {

	}

	@Override
	public void onSwipMagneticCard(SwipResult result, BigDecimal amount,
			int cardtype) {

	}

	/**
	 * Prompt depends on swipe mode: 0 gives the PIN prompt alone, 2 puts the trade amount line
	 * before it, and any other mode passes a null prompt.
	 */
	private PinInputEvent inputPwd(final String acct,
			final SwipResult swipResult,
			DeviceEventListener<PinInputEvent> listener) throws Exception {
		String outotips = null;
		int mode = SwipeCardParams.getInstance().getSwipeMode();
		if (mode == 0) {
			outotips = "请输入交易密码:";
		} else if (2 == mode) {
			// With the default amount "1.00", the prompt is the amount label, "1.00", a newline,
			// then the PIN request.
			outotips = ("消费金额:" + SwipeCardParams.getInstance()
					.getTradeAmount() + "\n请输入交易密码:");
		}
		PinInputEvent pinInputEvent = null;
		// doPinInput always passes null, so in this class only the blocking branch runs and its
		// event is returned.
		if (listener == null) {
			pinInputEvent = connected_device.getController().startPininput(
					acct, 6, outotips);
		} else {
			connected_device.getController().startPininput(acct,
					6, outotips, listener);
		}
		// Null here means either the listener branch ran or the device returned no event;
		// doPinInput treats null as a cancel.
		return pinInputEvent;
	}

	@Override
	public void onRespMagneticCard(SwipResult swipResult) {
		// Unlike onRequestOnline, SWIPESUCCESS below is sent whether or not the result was null.
		if (swipResult != null) {
			mSwipResult = swipResult;
			byte[] track2 = swipResult.getSecondTrackData();
			byte[] track3 = swipResult.getThirdTrackData();
			SwipeCardResult.getInstance().setPayCardId(
					swipResult.getAccount().getAcctNo());
			SwipeCardResult.getInstance().setCardExpiration(
					swipResult.getValidDate());
			SwipeCardResult.getInstance().setTrack2Data(
					(track2 == null) ? "" : Dump.getHexDump(track2));
			SwipeCardResult.getInstance().setTrack3Data(
					(track3 == null) ? "" : Dump.getHexDump(track3));
		}

		onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.SWIPESUCCESS);

		// 该设备类型且需要密码时在设备上输入密码
		if (SwipeCardParams.getInstance().getDeviceTypeTag() == 11
				&& SwipeCardParams.getInstance().getSwipeMode() != 1) {
			// 自动输密
			try {
				doPinInput(swipResult);
			} catch (Exception e) {
				onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.INPUTPASSWORDFAILED);
			}
		}
	}

	/**
	 * 磁条卡和IC卡在这里输密
	 * 
	 * @param swipResult
	 * @throws Exception
	 */
	public void doPinInput(SwipResult swipResult) throws Exception {
		// Connection parameters decide whether the PIN is taken here; without them,
		// INPUTPASSWORDFAILED is sent and nothing is asked of the device.
		DeviceConnParams connParams = connected_device.getController()
				.getDeviceConnParams();
		if (connParams == null) {
			onDeviceStateChanged.onDeviceStateChanged(DeviceStateChanged.INPUTPASSWORDFAILED);
			return;
		}

		// On this branch no state is sent at all.
		if (DeviceConnType.IM81CONNECTOR_V100 == connParams.getConnectType()) {
			// 此连接方式不在这里输密
		} else {
			// The account hash id is used here, not the account number that is stored as the card
			// id.
			PinInputEvent pinInputEntry = inputPwd(swipResult.getAccount()
					.getAcctHashId(), swipResult, null);
			// A null event is reported as a cancel, not a failure.
			if (pinInputEntry == null) {
				onDeviceStateChanged
						.onDeviceStateChanged(DeviceStateChanged.INPUTPASSWORDCANCEL);
			} else {
				// The encrypted PIN is stored as a hex dump before INPUTPASSWORDSUCCESS, so the
				// receiver can read it on that state.
				SwipeCardResult.getInstance().setCarPwd(
						Dump.getHexDump(pinInputEntry.getEncrypPin()));

				LogUtils.print("",
						"密码》》》》》》：" + "******");

				onDeviceStateChanged
						.onDeviceStateChanged(DeviceStateChanged.INPUTPASSWORDSUCCESS);
			}
		}
	}

	@Override
	public void deviceStateChanged(int state) {
		// Passes any code through unchanged; no checking or mapping is done.
		onDeviceStateChanged.onDeviceStateChanged(state);
	}

	/**
	 * Raw list of boxed Integer tag values; the static block below fills it once at class load,
	 * and list order is the order of the adds.
	 */
	static List L_55TAGS = new ArrayList();

	static {// 55域IC卡数据所需的tag列表
		L_55TAGS.add(0x9f26);
		L_55TAGS.add(0x9f27);
		L_55TAGS.add(0x9f10);
		L_55TAGS.add(0x9f37);
		L_55TAGS.add(0x9f36);
		L_55TAGS.add(0x95);
		L_55TAGS.add(0x9a);
		L_55TAGS.add(0x9c);
		L_55TAGS.add(0x9f02);
		L_55TAGS.add(0x5f2a);
		L_55TAGS.add(0x82);
		L_55TAGS.add(0x9f1a);
		L_55TAGS.add(0x9f03);
		L_55TAGS.add(0x9f33);
		L_55TAGS.add(0x9f74);
		L_55TAGS.add(0x9f34);
		L_55TAGS.add(0x9f35);
		L_55TAGS.add(0x9f1e);
		L_55TAGS.add(0x84);
		L_55TAGS.add(0x9f09);
		L_55TAGS.add(0x9f41);
		L_55TAGS.add(0x91);
		L_55TAGS.add(0x71);
		L_55TAGS.add(0x72);
		L_55TAGS.add(0xdf31);
		L_55TAGS.add(0x9f63);
		L_55TAGS.add(0x8a);
		L_55TAGS.add(0xdf32);
		L_55TAGS.add(0xdf33);
		L_55TAGS.add(0xdf34);
		L_55TAGS.add(0xdf75);
	}
}
