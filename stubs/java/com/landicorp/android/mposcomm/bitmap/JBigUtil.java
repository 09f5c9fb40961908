/*
 * Stand-in for Landicorp's JBIG bitmap compressor (mPOS SDK; no registry serves it): only what supay
 * calls. It is not JBIG: it gives the signature bitmap as PNG bytes.
 */
package com.landicorp.android.mposcomm.bitmap;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

public class JBigUtil {

    public static byte[] JBIGCompress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
