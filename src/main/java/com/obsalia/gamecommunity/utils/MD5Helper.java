/*
 * Computes MD5 digests of strings or file contents through MessageDigest, and renders both results
 * through toHex.
 */
package com.obsalia.gamecommunity.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 摘要，结果为 32 位小写十六进制。
 */
public class MD5Helper {
    /**
     * 字符串（UTF-8）的 MD5。
     */
    public static String encrypt(String strText) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(strText.getBytes("UTF-8")));
        } catch (NoSuchAlgorithmException e) {
            // MD5 and UTF-8 must be supported by every Java platform. Rethrowing these unchecked
            // keeps checked exceptions out of the method's signature.
            throw new IllegalStateException(e);
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * 文件内容的 MD5；文件读不出时返回 ""。
     */
    public static String md5sum(String strFilePath) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(strFilePath);
            // The file is fed to the digest in 8 KB chunks, so it is never held in memory whole.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
            return toHex(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (IOException e) {
            e.printStackTrace();
            // A file that cannot be opened or read yields "", which can never equal a 32-character
            // digest.
            return "";
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // Masking removes the byte's sign, so byte -1 becomes 255 and prints "ff".
            int v = b & 0xff;
            // Single-digit values get a leading zero, so 0x0a prints "0a". Each byte therefore
            // adds exactly two characters, and 16 digest bytes make 32.
            if (v < 0x10) {
                sb.append('0');
            }
            sb.append(Integer.toHexString(v));
        }
        return sb.toString();
    }
}
