/*
 * Hashes a string's UTF-8 bytes with SHA-256 and renders the 32-byte digest as lowercase hex, two
 * characters per byte, 64 in all.
 */
package com.selrelia.android.supay.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-256 摘要，返回64位小写十六进制串（UTF-8 编码）
 */
public class SHA256 {

    public static String SHA256Encrypt(String strSrc) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(strSrc.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // Masking widens the signed byte to 0..255 before formatting, so a byte of -1
                // becomes 255 and prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
