/*
 * Stand-in for the Newland ME3x reader SDK (no registry serves it): only what supay calls.
 */
package com.newland.mtype.module.common.swiper;

/** Card data of one read. */
public class SwipResult {
    private byte[] secondTrackData;
    private byte[] thirdTrackData;
    private Account account;
    private String validDate;

    public SwipResult(byte[] secondTrackData, byte[] thirdTrackData, Account account, String validDate) {
        this.secondTrackData = secondTrackData;
        this.thirdTrackData = thirdTrackData;
        this.account = account;
        this.validDate = validDate;
    }

    public byte[] getSecondTrackData() {
        return secondTrackData;
    }

    public byte[] getThirdTrackData() {
        return thirdTrackData;
    }

    public Account getAccount() {
        return account;
    }

    /** YYMM */
    public String getValidDate() {
        return validDate;
    }

    public static class Account {
        private String acctNo;
        private String acctHashId;

        public Account(String acctNo, String acctHashId) {
            this.acctNo = acctNo;
            this.acctHashId = acctHashId;
        }

        public String getAcctNo() {
            return acctNo;
        }

        /** Id of the account inside the reader; the reader takes it in place of the number. */
        public String getAcctHashId() {
            return acctHashId;
        }
    }
}
