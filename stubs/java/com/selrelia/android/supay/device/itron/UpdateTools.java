/*
 * Stand-in for the EMV parameter loader that goes with the itron reader SDK (no registry serves it).
 * It lives in the package supay names it from. The stand-in reader (BLEF2FCmdTest) has no EMV
 * kernel, so it keeps no AID or CA public key lists: loading them is accepted and changes nothing.
 * Only I21BluetoohTool.updateAidTool/updatePublicKeyTool use it, and nothing calls those.
 */
package com.selrelia.android.supay.device.itron;

import android.content.Context;

public class UpdateTools {

    /** supay passes null for the two lists, meaning the reader's own. */
    public static UpdateTools getInstance(Context context, BLEF2FCmdTest cmd, Object aidList, Object keyList) {
        return new UpdateTools();
    }

    public void updateAid() {
    }

    public void updatePublicKey() {
    }
}
