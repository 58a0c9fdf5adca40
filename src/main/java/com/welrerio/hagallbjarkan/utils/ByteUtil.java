package com.welrerio.hagallbjarkan.utils;

public class ByteUtil {

    /**
     * 将byte转成无符号int
     */
    public static Integer byteToInteger(Byte b) {
        if (b < 0) {
            return b & 0xff;
        }
        return b.intValue();
    }

    /**
     * Index 0 is the lowest bit.
     */
    public static byte bitClear(byte num, int index) {
        return (byte) (~(1 << index) & num);
    }

    public static int bitClear(int num, int index) {
        return ~(1 << index) & num;
    }

    /**
     * 获取某一位
     *
     * @param num    数字
     * @param offset 偏移，从右到左
     * @return 01
     */
    public static int bitGet(byte num, int offset) {
        // Shifting the isolated bit down leaves 1 or 0, e.g. 0x80 at offset 7 gives 1.
        int temp = num & (1 << offset);
        temp = temp >> offset;
        return temp == 1 ? 1 : 0;
    }


    /**
     * 获取某一位
     *
     * @param num    数字
     * @param offset 偏移，从右到左
     * @return 01
     */
    public static int bitGet(int num, int offset) {
        int temp = num & (1 << offset);
        temp = temp >>> offset;
        return temp == 1 ? 1 : 0;
    }

    /**
     * 设置某一位位1
     *
     * @param num    数字
     * @param offset 偏移，从右到左
     * @return 设置后的数字
     */
    public static byte bitSet(byte num, int offset) {
        num = (byte) (num | (1 << offset));
        return num;
    }


    /**
     * 设置某一位位1
     *
     * @param num    数字
     * @param offset 偏移，从右到左
     * @return 设置后的数字
     */
    public static int bitSet(int num, int offset) {
        num = num | (1 << offset);
        return num;
    }

    /**
     * int to byte[]，高位在前
     *
     * @return byte[]
     */
    public static byte[] toBytes(int n) {
        byte[] b = new byte[4];
        b[0] = (byte) ((n & 0xff000000) >> 24 & 0xff);
        b[1] = (byte) ((n & 0x00ff0000) >> 16 & 0xff);
        b[2] = (byte) ((n & 0x0000ff00) >> 8 & 0xff);
        b[3] = (byte) (n & 0x000000ff);
        return b;


    }


}
