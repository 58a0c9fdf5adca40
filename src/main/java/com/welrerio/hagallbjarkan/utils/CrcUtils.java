/*
 * Computes a CRC-32 over data from startIndex to the end, bit by bit, most significant bit first.
 */
package com.welrerio.hagallbjarkan.utils;

public class CrcUtils {

    /**
     * CRC-32（多项式 0x04C11DB7，初值 0xFFFFFFFF，结果不取反）
     *
     * @param data       数据
     * @param startIndex 起始下标
     * @return crc
     */
    public static int generateCRC(byte[] data, int startIndex) {
        int crc, h;
        crc = 0xFFFFFFFF;
        for (int i = startIndex; i < data.length; i++) {
            // The sign extension of a negative byte is shifted out, so only its 8 bits enter the
            // top byte of crc.
            crc ^= (data[i] << 24);
            for (int j = 0; j < 8; j++) {
                if ((crc & 0x80000000) == 0x80000000) {
                    h = 0x4C11DB7;
                } else {
                    h = 0x0;
                }
                crc = (crc << 1) ^ h;
            }
        }
        return crc;
    }
}
