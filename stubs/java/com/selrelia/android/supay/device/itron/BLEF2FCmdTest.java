/*
 * Stand-in for the itron reader SDK's command object (I21 and keyboard Bluetooth readers; no
 * registry serves the SDK). It lives in the package supay names it from. The reader it drives is
 * the one the standin.* system properties describe (see standin.StandinCard): it is found by a
 * search, linked by its address, and reads that card. Commands block the calling (worker) thread,
 * as supay expects, and report progress through the CommunicationListener.
 */
package com.selrelia.android.supay.device.itron;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.itron.android.bluetooth.DeviceInfo;
import com.itron.android.bluetooth.DeviceSearchListener;
import com.itron.protol.android.CommandReturn;
import com.itron.protol.android.CommunicationListener;

import standin.StandinCard;

public class BLEF2FCmdTest {
    private static final int RESULT_OK = 0;
    private static final int RESULT_FAIL = 1;
    private static final int RESULT_CANCEL = 0x0A;

    /** The link and the PIN key belong to the reader, so they outlast command objects. */
    private static volatile String linkedMac;
    private static volatile byte[] pinKey;

    private CommunicationListener listener;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private Runnable searchTask;
    private DeviceSearchListener searchListener;
    private volatile boolean cancelled;

    private final StandinCard.Stop stop = new StandinCard.Stop() {
        public boolean stopped() {
            return cancelled;
        }
    };

    /** supay passes debug=false; the stand-in does not log. */
    public BLEF2FCmdTest(Context context, CommunicationListener listener, boolean debug) {
        this.listener = listener;
    }

    /** Reports the stand-in reader, then the end of the search, on the main thread. */
    public void searchDevices(final DeviceSearchListener l) {
        searchListener = l;
        stopSearchDevices();
        searchTask = new Runnable() {
            public void run() {
                DeviceInfo info = new DeviceInfo();
                info.name = StandinCard.readerName();
                info.identifier = StandinCard.readerMac();
                l.discoverOneDevice(info);
                l.discoverComplete();
            }
        };
        mainHandler.post(searchTask);
    }

    public void stopSearchDevices() {
        if (searchTask != null) {
            mainHandler.removeCallbacks(searchTask);
            searchTask = null;
        }
    }

    /** 0 when mac is the stand-in reader's address, else -1. */
    public int openDevice(String mac) {
        if (mac == null || !mac.trim().equalsIgnoreCase(StandinCard.readerMac())) {
            return -1;
        }
        linkedMac = mac;
        return 0;
    }

    public void closeDevice() {
        cancelled = true;
        if (linkedMac != null) {
            linkedMac = null;
            if (searchListener != null) {
                searchListener.disConnected();
            }
        }
    }

    /** 1 while a reader is linked, -1 without one. */
    public int getTerminalType() {
        return linkedMac != null ? 1 : -1;
    }

    private CommandReturn linkResult() {
        CommandReturn r = new CommandReturn();
        r.Return_Result = linkedMac != null ? RESULT_OK : RESULT_FAIL;
        return r;
    }

    public CommandReturn getTerminalTypeI21() {
        CommandReturn r = linkResult();
        if (r.Return_Result == RESULT_OK) {
            r.ksn = StandinCard.readerSn().getBytes();
        }
        return r;
    }

    public CommandReturn getTerminalTypeNew() {
        CommandReturn r = linkResult();
        if (r.Return_Result == RESULT_OK) {
            r.terminalNum = StandinCard.readerSn().getBytes();
        }
        return r;
    }

    /** Each argument is a key in hex followed by the first 8 hex digits of its check value. */
    public CommandReturn RenewKey(String pinKeyKcv, String macKeyKcv, String trackKeyKcv) {
        CommandReturn r = linkResult();
        if (r.Return_Result == RESULT_OK) {
            byte[] pin = checkedKey(pinKeyKcv);
            if (pin == null || checkedKey(macKeyKcv) == null || checkedKey(trackKeyKcv) == null) {
                r.Return_Result = RESULT_FAIL;
            } else {
                pinKey = pin;
            }
        }
        return r;
    }

    private static byte[] checkedKey(String keyKcv) {
        try {
            int split = keyKcv.length() - 8;
            byte[] key = StandinCard.bin(keyKcv.substring(0, split));
            return StandinCard.kcvMatches(key, StandinCard.bin(keyKcv.substring(split))) ? key : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** I21: the PIN is typed on the phone (see getHidePass). supay passes "10" as the second argument. */
    public CommandReturn statEmvSwiperI21(String tranType, String arg) {
        return transaction(tranType, null, false);
    }

    /** Keyboard reader: amount in fen; the PIN is typed on the reader. */
    public CommandReturn statEmvSwiper(String tranType, String amountFen) {
        return transaction(tranType, amountFen, true);
    }

    private CommandReturn transaction(String tranType, String amountFen, boolean pinOnReader) {
        CommandReturn r = linkResult();
        if (r.Return_Result != RESULT_OK) {
            return r;
        }
        StandinCard card = waitCard(r);
        if (card == null) {
            return r;
        }
        String sn = StandinCard.readerSn();
        r.Return_PSAMNo = sn.getBytes();
        r.Return_TerSerialNo = sn.getBytes();
        r.Return_ENCCardNo = r.Return_CardNo;
        r.cardexpiryDate = card.expiry.getBytes();
        r.Return_PAN = StandinCard.panBlock(card.pan);
        if (card.ic) {
            listener.onICWaitingOper();
            r.CardType = 1;
            r.CardSerial = card.seqBcd();
            r.emvDataInfo = card.field55(tranType, amountFen).pack();
        } else {
            r.CardType = card.chipServiceCode() ? 2 : 0;
        }
        byte[] t2 = card.track2Bytes() == null ? new byte[0] : card.track2Bytes();
        byte[] t3 = card.track3Bytes() == null ? new byte[0] : card.track3Bytes();
        if (t2.length + t3.length > 0) {
            r.Return_PSAMTrack = new byte[t2.length + t3.length];
            System.arraycopy(t2, 0, r.Return_PSAMTrack, 0, t2.length);
            System.arraycopy(t3, 0, r.Return_PSAMTrack, t2.length, t3.length);
            r.trackLengths = new int[] { 0, 2 * t2.length, 2 * t3.length };
            r.orignalTrackLenghts = r.trackLengths;
        }
        if (pinOnReader) {
            listener.onWaitingPin();
            if (!StandinCard.await(StandinCard.delay(), stop) || card.pin.length() == 0) {
                CommandReturn cancel = new CommandReturn();
                cancel.Return_Result = RESULT_CANCEL;
                return cancel;
            }
            try {
                r.Return_PSAMPIN = StandinCard.pinBlock(card.pin, r.Return_PAN, pinKey);
            } catch (RuntimeException e) {
                CommandReturn fail = new CommandReturn();
                fail.Return_Result = RESULT_FAIL;
                return fail;
            }
        }
        return r;
    }

    /** Waits for the card; on none or a cancel it sets the result code in r and returns null. */
    private StandinCard waitCard(CommandReturn r) {
        cancelled = false;
        listener.onWaitingcard();
        StandinCard card = StandinCard.present();
        if (card == null) {
            StandinCard.await(StandinCard.delay(), stop);
            listener.onTimeout();
            r.Return_Result = RESULT_FAIL;
            return null;
        }
        if (!StandinCard.await(StandinCard.delay(), stop)) {
            r.Return_Result = RESULT_CANCEL;
            return null;
        }
        r.Return_CardNo = card.pan.getBytes();
        return card;
    }

    public CommandReturn get_CardNo(int timeoutSec) {
        CommandReturn r = linkResult();
        if (r.Return_Result == RESULT_OK) {
            waitCard(r);
        }
        return r;
    }

    /** Hands the issuer's field 55 to the chip; supay reads no result of it, so only the link counts. */
    public CommandReturn secondIssuance(byte[] field55) {
        return linkResult();
    }

    /** Ends a read or PIN entry in progress. */
    public void stopCSwiper() {
        cancelled = true;
    }

    public void release() {
        cancelled = true;
        stopSearchDevices();
    }

    /**
     * PIN typed on the phone, encrypted by the linked reader whose serial number is sn; pan is the
     * hex of CommandReturn.Return_PAN. Space-separated hex, or null on failure.
     */
    public String getHidePass(String pin, String pan, String sn) {
        if (linkedMac == null || sn == null || !sn.equals(StandinCard.readerSn())
                || pan == null || pan.length() != 16) {
            return null;
        }
        try {
            return StandinCard.hex(StandinCard.pinBlock(pin, StandinCard.bin(pan), pinKey), " ");
        } catch (RuntimeException e) {
            return null;
        }
    }
}
