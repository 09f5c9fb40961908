/*
 * Operations of a card reader controller: set up with a driver class and connection params,
 * connect and disconnect, read device info, load working keys, open the reader for swipe or chip,
 * read tracks, and take a PIN either on the reader or from bytes typed on the phone. It is written
 * in terms of the vendor SDK types under com.newland.mtype. In AudioImpl an instance comes from
 * Me3xDeviceDriver.initMe3xDeviceController.
 */
package com.selrelia.android.supay.device;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinInputResult;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.util.concurrent.TimeUnit;

/**
 * 新大陆刷卡器控制接口
 */
public interface DeviceController {

	/**
	 * driverClass names the driver to load, connParams choose the link (audio or Bluetooth), and
	 * the listener hears connection close events.
	 */
	public void init(Context context, String driverClass, DeviceConnParams connParams,
			DeviceEventListener<ConnectionCloseEvent> listener);

	public String getCurrentDriverVersion();

	public void connect();

	public void disConnect();

	public boolean isactive();

	/** getKSN() is the hex of the serial number's ASCII bytes. */
	public DeviceInfo getDeviceInfo();

	public void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] kcv);

	/**
	 * Waits for a card, then calls listener.onRespMagneticCard for a swipe or
	 * listener.onRequestOnline for a chip card.
	 */
	public void OpenCardReader(Context context, OpenCardType[] openCardTypes, CardRule cardRule,
			String prompt, long timeout, TimeUnit timeUnit, TransferListener listener);

	public SwipResult getTrackText(int mode);

	public DeviceConnParams getDeviceConnParams();

	/** PIN typed on the reader; null if the holder cancels. */
	public PinInputEvent startPininput(String acctHashId, int maxLen, String prompt);

	/**
	 * Async form: the PIN arrives at the listener as a PinInputEvent instead of being returned.
	 */
	public void startPininput(String acctHashId, int maxLen, String prompt,
			DeviceEventListener<PinInputEvent> listener);

	/** PIN typed on the phone (audio M11). */
	public PinInputResult startPinInputWithoutKeyboard(String acctNo, byte[] pin);

	/** PIN typed on the phone (Bluetooth ME15). */
	public PinInputResult startPinInputWithoutKeyboard15(String acctNo, byte[] pin);

	public void reset();

	public void cancelCurrentExecute();
}
