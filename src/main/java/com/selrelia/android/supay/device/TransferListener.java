/*
 * Extends the SDK's EMV controller listener with callbacks for the qpboc finish, reader cancel,
 * stripe results and raw state codes; SimpleTransferListener implements all of them.
 */
package com.selrelia.android.supay.device;

import com.newland.mtype.module.common.emv.EmvControllerListener;
import com.newland.mtype.module.common.emv.EmvTransInfo;
import com.newland.mtype.module.common.swiper.SwipResult;

import java.math.BigDecimal;

public interface TransferListener extends EmvControllerListener {

	public void onQpbocFinished(final EmvTransInfo emvinfo);

	public void onOpenCardreaderCanceled();

	/**
	 * 刷卡完成回调.
	 * 
	 * @param result
	 * @param amount
	 * @param cardtype
	 */
	public void onSwipMagneticCard(SwipResult result, BigDecimal amount,
			int cardtype);

	public void onRespMagneticCard(SwipResult result);


	public void deviceStateChanged(final int arg);

}
