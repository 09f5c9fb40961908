/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.emv;

import com.newland.mtype.tlv.TLVPackage;

/** What the chip gave for one read. */
public class EmvTransInfo {
    private String cardSequenceNumber;
    private byte[] track2EqvData;
    private TLVPackage chipData;

    public EmvTransInfo(String cardSequenceNumber, byte[] track2EqvData, TLVPackage chipData) {
        this.cardSequenceNumber = cardSequenceNumber;
        this.track2EqvData = track2EqvData;
        this.chipData = chipData;
    }

    public String getCardSequenceNumber() {
        return cardSequenceNumber;
    }

    public byte[] getTrack_2_eqv_data() {
        return track2EqvData;
    }

    /** Value of one EMV tag of this read, or null. */
    public byte[] getValue(int tag) {
        return chipData.getValue(tag);
    }
}
