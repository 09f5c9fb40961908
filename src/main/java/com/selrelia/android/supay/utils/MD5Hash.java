/*
 * Computes the MD5 digest of a string and returns it as 32 uppercase hex characters.
 */
package com.selrelia.android.supay.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，返回32位大写十六进制串
 */
public class MD5Hash {

    public String getMD5ofStr(String inbuf) {
        // Uses the platform default charset, so results for non-ASCII text can differ from the
        // UTF-8 variant.
        return getMD5ofStr(inbuf, false);
    }

    /**
     * @param isUtf8 true 时按 UTF-8 编码取字节（含中文的串），否则按平台默认编码
     */
    public String getMD5ofStr(String inbuf, boolean isUtf8) {
        try {
            byte[] bytes = isUtf8 ? inbuf.getBytes("UTF-8") : inbuf.getBytes();
            byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking with 0xff keeps bytes above 127 positive, and %02X pads to two digits,
                // so each byte gives exactly two characters.
                sb.append(String.format("%02X", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
