/*
 * Builds field 55 of an IC card transaction as a TLV package from the EMV data read from the chip.
 */
package com.selrelia.android.supay.device;

import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.tlv.TLVPackage;
import com.newland.mtype.util.ISOUtils;

/**
 * IC卡55域组包
 */
public class ICFieldConstructor {

	/**
	 * Field 55: the tags of SimpleTransferListener.L_55TAGS that the read holds, in that order.
	 */
	public static TLVPackage createIC55TLVPackage(EmvTransInfo context) {
		TLVPackage tlvPackage = ISOUtils.newTlvPackage();
		for (Object tag : SimpleTransferListener.L_55TAGS) {
			// L_55TAGS holds boxed Integer tags, cast back here to look up each value.
			byte[] value = context.getValue((Integer) tag);
			// Tags the card did not return are skipped rather than sent empty.
			if (value != null) {
				tlvPackage.append((Integer) tag, value);
			}
		}
		return tlvPackage;
	}
}
