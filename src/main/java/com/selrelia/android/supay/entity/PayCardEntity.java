/*
 * Plain data holder for one bound bank card: bind type, bank name and info, card id, sequence
 * number, plus a SlideView reference kept per card.
 */
package com.selrelia.android.supay.entity;

import com.selrelia.android.supay.view.SlideView;

/**
 * 绑定的银行卡
 */
public class PayCardEntity {

    // 10 提现卡，20 快捷支付卡
    public String bindType;

    public String bankName;

    public String bankInfo;

    public String cardId;

    public String cardSeqNo;

    public SlideView slideview;
}
