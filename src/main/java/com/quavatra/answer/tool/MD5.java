/*
 * Computes lowercase hex MD5 digests, and a signature made by appending a key to some content and
 * hashing the joined string. Strings are turned into bytes with the platform default charset.
 */
package com.quavatra.answer.tool;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5 {


    private static byte[] getContentBytes(String content, String charset) {
        if (charset == null || "".equals(charset)) {
            return content.getBytes();
        }
        try {
            return content.getBytes(charset);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("MD5签名过程中出现错误,指定的编码集不对,您目前指定的编码集是:" + charset);
        }
    }

    /**
     * Each digest byte is masked to 0–255 and written as two hex digits, with a leading zero below
     * 16 (0x0a becomes "0a"), so the result is 32 characters. If MD5 is unavailable, the stack
     * trace is printed and the empty string is returned.
     */
    public static String getMD5(String sourceStr) {
        String resultStr = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] bytes = md.digest(sourceStr.getBytes());
            StringBuffer stringBuffer = new StringBuffer();
            for (byte b : bytes) {
                int bt = b & 0xff;
                if (bt < 16) {
                    stringBuffer.append(0);
                }
                stringBuffer.append(Integer.toHexString(bt));
            }
            resultStr = stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return resultStr;
    }

    /**
     * The key is concatenated after the content before hashing, so content "a=1" with key "123"
     * hashes "a=1123".
     */
    public static String getsign(String content, String key, String charset) {
        content += key;
        return getMD5(content);
    }
}
