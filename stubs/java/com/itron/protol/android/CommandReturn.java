/*
 * Stand-in for the itron Bluetooth reader SDK (I21 and keyboard readers; no registry serves it):
 * only what supay calls.
 */
package com.itron.protol.android;

/** Result of a reader command; Return_Result 0 is success. */
public class CommandReturn {
    public int Return_Result;
    /** serial number (I21), ASCII */
    public byte[] ksn;
    /** serial number (keyboard reader), ASCII */
    public byte[] terminalNum;
    public byte[] Return_PSAMNo;
    public byte[] Return_TerSerialNo;
    /** card number, ASCII */
    public byte[] Return_CardNo;
    public byte[] Return_ENCCardNo;
    /** YYMM, ASCII */
    public byte[] cardexpiryDate;
    /** 0 magnetic, 1 chip, 2 swipe of a chip card */
    public int CardType;
    /** sequence number, BCD */
    public byte[] CardSerial;
    /** track 2 then track 3 */
    public byte[] Return_PSAMTrack;
    /** [1] track 2 and [2] track 3 length, in hex characters of Return_PSAMTrack */
    public int[] trackLengths;
    public int[] orignalTrackLenghts;
    /** field 55 TLV */
    public byte[] emvDataInfo;
    /** ISO 9564 PAN field of the card */
    public byte[] Return_PAN;
    /** PIN block of a PIN typed on the reader */
    public byte[] Return_PSAMPIN;
}
