package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * ota协议
 */
public class OTAProtocol {

    /**
     * 创建
     *
     * @param cmd     指令
     * @param payload 指令内容
     * @return byte[]
     */
    public static byte[] create(int cmd, byte[] payload) {

        // 为空，定义一个长度为0的数组
        if (payload == null)
            payload = new byte[0];

        // Packet is [cmd, length, payload...]; a 3-byte payload gives 5 bytes. The length is one
        // byte, so only payload.length modulo 256 is kept.
        byte[] packet = new byte[2 + payload.length];
        // 设置指令，占用1个字节，最多256个指令
        packet[0] = (byte) (cmd & 0xff);
        // 设置实际指令内容的长度
        packet[1] = (byte) (payload.length);
        // 拷贝指令内容
        System.arraycopy(payload, 0, packet, 2, payload.length);

        return packet;
    }

    /***
     * 解码
     * @param value byte[]
     * @return OTAResponse
     */
    public static OTAResponse decoder(byte[] value) {

        // 长度小于3
        if (value.length < 3)
            return null;

        // 第一个元素不是单数时表示成功
        boolean isSuccess = (value[0] & 1) != 1;

        // 第二位为[CMD指令]
        int cmd = (value[1] & 0xff);

        // 第三位为[DATA长度]
        int len = (value[2] & 0xff);

        // A zero length gives an empty payload, never null.
        byte[] payload = new byte[0];
        if (len > 0) {
            // 长度须包含[cmd, len, result]三个字节，且不能超过实际数据长度
            if (len < 3 || len > value.length)
                return null;
            // 第四位才为[Data]
            // 实际内容长度应该要减去[cmd 1, len 1, result 1]共3个字节
            payload = new byte[len - 3];
            // len counts the three leading bytes, so len 5 copies value[3..4]; len <= value.length
            // keeps the copy in bounds.
            System.arraycopy(value, 3, payload, 0, payload.length);
        }

        return new OTAResponse(isSuccess, cmd, len, payload);
    }
}
