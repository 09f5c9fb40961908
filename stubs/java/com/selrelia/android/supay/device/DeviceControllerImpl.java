/*
 * Stand-in for the Newland ME3x reader SDK's controller (audio M11, Bluetooth ME30/ME15; no registry
 * serves the SDK). It lives in the package supay names it from. It reads the card that the
 * standin.* system properties describe (see standin.StandinCard) and answers through the callbacks
 * supay's SimpleTransferListener waits for: onRespMagneticCard for a swipe, onRequestOnline for a
 * chip card (never onEmvFinished, which supay takes as a failed read when unsuccessful).
 */
package com.selrelia.android.supay.device;

import android.content.Context;

import com.newland.mtype.ConnectionCloseEvent;
import com.newland.mtype.DeviceInfo;
import com.newland.mtype.conn.DeviceConnParams;
import com.newland.mtype.event.DeviceEventListener;
import com.newland.mtype.module.common.cardreader.CardRule;
import com.newland.mtype.module.common.cardreader.OpenCardType;
import com.newland.mtype.module.common.emv.EmvTransController;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.pin.PinInputEvent;
import com.newland.mtype.module.common.pin.PinInputResult;
import com.newland.mtype.module.common.pin.WorkingKeyType;
import com.newland.mtype.module.common.swiper.SwipResult;
import com.newland.mtypex.bluetooth.BlueToothV100ConnParams;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import standin.StandinCard;

public class DeviceControllerImpl implements DeviceController {

    /** The working keys sit in the reader, so they outlast the controllers that load them. */
    private static final Map<WorkingKeyType, byte[]> WORKING_KEYS = new EnumMap<WorkingKeyType, byte[]>(
            WorkingKeyType.class);

    private DeviceConnParams connParams;
    private DeviceEventListener<ConnectionCloseEvent> closeListener;
    private volatile boolean active;
    private volatile boolean cancelled;
    /** The card of the last read. */
    private volatile StandinCard card;

    private final StandinCard.Stop stop = new StandinCard.Stop() {
        public boolean stopped() {
            return cancelled;
        }
    };

    /** A new controller for the reader each call; the driver name is not checked. */
    public static DeviceController getInstance(String driverClass) {
        return new DeviceControllerImpl();
    }

    @Override
    public void init(Context context, String driverClass, DeviceConnParams params,
            DeviceEventListener<ConnectionCloseEvent> listener) {
        connParams = params;
        closeListener = listener;
        active = false;
    }

    @Override
    public String getCurrentDriverVersion() {
        return "standin-1.0";
    }

    /**
     * connect opens no link to any reader, unlike the SDK's connect, which connects to the reader:
     * it only checks that init gave parameters, and a non-empty address when they are Bluetooth
     * ones, then marks the controller active.
     */
    @Override
    public void connect() {
        if (connParams == null) {
            throw new IllegalStateException("controller not initialised");
        }
        if (connParams instanceof BlueToothV100ConnParams) {
            String addr = ((BlueToothV100ConnParams) connParams).getBtAddr();
            if (addr == null || addr.length() == 0) {
                throw new IllegalStateException("no Bluetooth address");
            }
        }
        active = true;
    }

    @Override
    public void disConnect() {
        cancelled = true;
        if (active) {
            active = false;
            if (closeListener != null) {
                closeListener.onEvent(new ConnectionCloseEvent(true), closeListener.getUIHandler());
            }
        }
    }

    @Override
    public boolean isactive() {
        return active;
    }

    private void requireActive() {
        if (!active) {
            throw new IllegalStateException("reader not connected");
        }
    }

    @Override
    public DeviceInfo getDeviceInfo() {
        requireActive();
        String sn = StandinCard.readerSn();
        return new DeviceInfo(StandinCard.hex(sn.getBytes()), sn);
    }

    @Override
    public void updateWorkingKey(WorkingKeyType type, byte[] key, byte[] kcv) {
        requireActive();
        if (!StandinCard.kcvMatches(key, kcv)) {
            throw new IllegalArgumentException("working key does not match its check value");
        }
        synchronized (WORKING_KEYS) {
            WORKING_KEYS.put(type, key.clone());
        }
    }

    @Override
    public void OpenCardReader(Context context, OpenCardType[] types, CardRule rule, String prompt,
            long timeout, TimeUnit unit, TransferListener listener) {
        requireActive();
        cancelled = false;
        StandinCard c = StandinCard.present();
        if (c == null) {
            StandinCard.await(Math.min(unit.toMillis(timeout), StandinCard.delay()), stop);
            throw new IllegalStateException("no card presented");
        }
        boolean chip = c.ic && Arrays.asList(types).contains(OpenCardType.ICCARD);
        if (!chip && (!Arrays.asList(types).contains(OpenCardType.SWIPER)
                || rule == CardRule.UN_ALLOW_LOWER && c.chipServiceCode())) {
            // A chip card swiped where no fallback to the stripe is allowed is refused too.
            throw new IllegalArgumentException("the card cannot be read this way");
        }
        if (!StandinCard.await(StandinCard.delay(), stop)) {
            listener.onOpenCardreaderCanceled();
            return;
        }
        card = c;
        EmvTransController emv = new EmvTransController();
        try {
            if (chip) {
                listener.onRequestOnline(emv, new EmvTransInfo(c.seq, c.track2Bytes(), c.field55("00", null)));
            } else {
                listener.onRespMagneticCard(getTrackText(1));
            }
        } catch (Exception e) {
            listener.onError(emv, e);
        }
    }

    @Override
    public SwipResult getTrackText(int mode) {
        StandinCard c = card;
        if (c == null) {
            return null;
        }
        return new SwipResult(c.track2Bytes(), c.track3Bytes(),
                new SwipResult.Account(c.pan, c.accountHash()), c.expiry);
    }

    @Override
    public DeviceConnParams getDeviceConnParams() {
        return connParams;
    }

    /** The holder types the PIN on the reader (standin.card.pin); an empty one is a cancel (null). */
    @Override
    public PinInputEvent startPininput(String acctHashId, int maxLen, String prompt) {
        requireActive();
        StandinCard c = card;
        if (c == null || !c.accountHash().equals(acctHashId)) {
            throw new IllegalArgumentException("unknown account");
        }
        cancelled = false;
        if (!StandinCard.await(StandinCard.delay(), stop) || c.pin.length() == 0) {
            return null;
        }
        String pin = c.pin.length() > maxLen ? c.pin.substring(0, maxLen) : c.pin;
        return new PinInputEvent(StandinCard.pinBlock(pin, StandinCard.panBlock(c.pan), key(WorkingKeyType.PININPUT)));
    }

    @Override
    public void startPininput(String acctHashId, int maxLen, String prompt,
            DeviceEventListener<PinInputEvent> listener) {
        PinInputEvent event = startPininput(acctHashId, maxLen, prompt);
        listener.onEvent(event, listener.getUIHandler());
    }

    @Override
    public PinInputResult startPinInputWithoutKeyboard(String acctNo, byte[] pin) {
        requireActive();
        return new PinInputResult(StandinCard.pinBlock(new String(pin), StandinCard.panBlock(acctNo),
                key(WorkingKeyType.PININPUT)));
    }

    @Override
    public PinInputResult startPinInputWithoutKeyboard15(String acctNo, byte[] pin) {
        return startPinInputWithoutKeyboard(acctNo, pin);
    }

    private static byte[] key(WorkingKeyType type) {
        synchronized (WORKING_KEYS) {
            return WORKING_KEYS.get(type);
        }
    }

    /** Ends a read or PIN entry in progress. */
    @Override
    public void reset() {
        cancelled = true;
    }

    @Override
    public void cancelCurrentExecute() {
        cancelled = true;
    }
}
