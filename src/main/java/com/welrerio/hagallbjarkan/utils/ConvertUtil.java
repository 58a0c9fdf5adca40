/*
 * Converts between byte arrays and uppercase hexadecimal text, two digits per byte with the high
 * nibble first, using the shared digit table.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.Locale;

public class ConvertUtil {

    private static final String mHexStr = "0123456789ABCDEF";
    private static final char[] mChars = mHexStr.toCharArray();

    /**
     * 16进制字符串 to byte[]
     *
     * @param inHex 字符串
     * @return byte[]
     */
    public static byte[] hexStringToByteArray(String inHex) {
        int hexlen;
        String replace = inHex.replaceAll(" ", "");
        // Spaces are stripped first and an odd digit count gets a leading zero, so "ABC" becomes
        // "0ABC" and yields {0x0A, (byte) 0xBC}.
        if (replace.length() % 2 != 0) {
            hexlen = replace.length() + 1;
            replace = "0" + replace;
        } else {
            hexlen = replace.length();
        }

        byte[] result = new byte[hexlen / 2];
        for (int i = 0; i < hexlen; i += 2) {
            result[i / 2] =
                    (byte) ((Character.digit(replace.charAt(i), 16) << 4) + Character.digit(replace.charAt(i + 1), 16));
        }
        return result;
    }


    //byte[]转16进制串
    public static String byte2HexStr(byte[] b, int len) {
        // Only the first len bytes are encoded, so len must not exceed b.length; null gives an
        // empty string.
        if (b != null) {
            StringBuilder sb = new StringBuilder();
            // Masking with 0xff drops sign extension, so (byte) -1 gives "FF".
            for (int i = 0; i < len; i++) {
                // 右移四位得到高位
                sb.append(mChars[(b[i] & 0xff) >> 4]);
                sb.append(mChars[b[i] & 0x0f]);
            }
            return sb.toString().trim().toUpperCase(Locale.US);
        }
        return "";
    }

    //byte 转16进制串
    public static String byteHexStr(byte b) {
        StringBuilder sb = new StringBuilder();
        sb.append(mChars[(b & 0xff) >> 4]);// 右移四位得到高位
        sb.append(mChars[b & 0x0f]);
        return sb.toString().trim().toUpperCase(Locale.US);
    }

    public static String str2HexStr(String str) {
        StringBuilder sb = new StringBuilder();
        // Uses the platform default charset, so the hex depends on the device's encoding.
        byte[] bs = str.getBytes();
        for (int i = 0; i < bs.length; i++) {
            sb.append(mChars[(bs[i] & 0xff) >> 4]);// 右移四位得到高位
            sb.append(mChars[bs[i] & 0x0f]);
        }
        return sb.toString().trim();
    }

}
