/*
 * Models one upper-layer frame and converts it to and from bytes. LowerTransportLayerEncoder
 * segments the output of toBytes, and the decoder passes reassembled bytes to fromBytes. Instances
 * come only from createUpper or fromBytes. A null payload becomes empty, so toBytes always writes
 * at least the five header bytes.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * 上层传输帧：[flags, type, cmdId, len(2 字节, 高位在前), payload...]
 * <p>
 * flags 的最高两位为创建时的两个标志位
 */
public class UpperTransportLayer {

    private static final int HEADER_LENGTH = 5;

    private final boolean highFlag;
    private final boolean lowFlag;
    private final byte type;
    private final byte cmdId;
    private final byte[] payload;

    private UpperTransportLayer(boolean highFlag, boolean lowFlag, byte type, byte cmdId, byte[] payload) {
        this.highFlag = highFlag;
        this.lowFlag = lowFlag;
        this.type = type;
        this.cmdId = cmdId;
        this.payload = payload == null ? new byte[0] : payload;
    }

    public static UpperTransportLayer createUpper(boolean highFlag, boolean lowFlag, byte type, byte cmdId, byte[] payload) {
        return new UpperTransportLayer(highFlag, lowFlag, type, cmdId, payload);
    }

    /**
     * 从字节还原，长度与 len 不符时返回 null
     */
    public static UpperTransportLayer fromBytes(byte[] bytes) {
        if (bytes == null || bytes.length < HEADER_LENGTH) {
            return null;
        }
        // The length is a big-endian 16-bit value; for example, bytes 0x01 0x02 give 258, so the
        // whole array must be exactly 263 bytes.
        int len = (bytes[3] & 0xff) << 8 | (bytes[4] & 0xff);
        if (bytes.length != HEADER_LENGTH + len) {
            return null;
        }
        byte[] payload = new byte[len];
        System.arraycopy(bytes, HEADER_LENGTH, payload, 0, len);
        // Only the top two bits of byte 0 are read, and the other six are dropped.
        return new UpperTransportLayer((bytes[0] & 0x80) != 0, (bytes[0] & 0x40) != 0, bytes[1], bytes[2], payload);
    }

    public byte[] toBytes() {
        byte[] bytes = new byte[HEADER_LENGTH + payload.length];
        // The low six bits of byte 0 are always written as zero.
        bytes[0] = (byte) ((highFlag ? 0x80 : 0) | (lowFlag ? 0x40 : 0));
        bytes[1] = type;
        bytes[2] = cmdId;
        // Only 16 bits of the length fit, so the payload must stay within 65535 bytes for
        // fromBytes to accept the result.
        bytes[3] = (byte) (payload.length >> 8);
        bytes[4] = (byte) payload.length;
        System.arraycopy(payload, 0, bytes, HEADER_LENGTH, payload.length);
        return bytes;
    }

    /**
     * 与创建时传入的 byte 相同（有符号），与 subscribe(byte cmd, ...) 的 key 一致
     */
    public int getCmdId() {
        // Widening keeps the sign; for example, a cmdId of 0xF0 is returned as -16.
        return cmdId;
    }

    public byte[] getPayload() {
        return payload;
    }
}
