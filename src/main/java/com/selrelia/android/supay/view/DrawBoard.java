/*
 * Only holds the HavaDraw callback interface, with no drawing logic of its own.
 */
package com.selrelia.android.supay.view;

/**
 * 签名板回调（签名由 SignatureView 完成）
 */
public class DrawBoard {

    /**
     * 已经签名时回调
     */
    public interface HavaDraw {
        void haveDraw();
    }
}
