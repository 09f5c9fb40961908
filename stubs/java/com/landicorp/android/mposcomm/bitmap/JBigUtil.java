/*
 * Stand-in for Landicorp's JBIG bitmap compressor (mPOS SDK; no registry serves it): only what supay
 * calls. It is not JBIG: it encodes the black-and-white signature losslessly as
 *   width (2 bytes, big-endian), height (2 bytes), then the rows at 1 bit per pixel (1 = black,
 *   most significant bit first, each row padded to whole bytes) compressed with PackBits
 *   (control byte n: 0..127 = n+1 literal bytes follow; -1..-127 = next byte repeated 1-n times).
 */
package com.landicorp.android.mposcomm.bitmap;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayOutputStream;

public class JBigUtil {

    /** Null for a null or recycled bitmap, or one larger than 65535 pixels a side. */
    public static byte[] JBIGCompress(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (w > 0xFFFF || h > 0xFFFF) {
            return null;
        }
        int rowBytes = (w + 7) / 8;
        byte[] bits = new byte[rowBytes * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int p = bitmap.getPixel(x, y);
                if (Color.red(p) + Color.green(p) + Color.blue(p) < 3 * 128) {
                    bits[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(w >> 8);
        out.write(w);
        out.write(h >> 8);
        out.write(h);
        packBits(bits, out);
        return out.toByteArray();
    }

    private static void packBits(byte[] in, ByteArrayOutputStream out) {
        int i = 0;
        while (i < in.length) {
            int run = 1;
            while (i + run < in.length && run < 128 && in[i + run] == in[i]) {
                run++;
            }
            if (run > 1) {
                out.write(1 - run);
                out.write(in[i]);
                i += run;
            } else {
                int start = i;
                while (i < in.length && i - start < 128
                        && (i + 1 >= in.length || in[i + 1] != in[i])) {
                    i++;
                }
                if (i == start) {
                    i++;
                }
                out.write(i - start - 1);
                out.write(in, start, i - start);
            }
        }
    }
}
