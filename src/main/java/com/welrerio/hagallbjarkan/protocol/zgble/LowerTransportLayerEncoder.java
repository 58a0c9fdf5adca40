/*
 * Splits an UpperTransportLayer's bytes into ordered segments of at most mtu bytes each, with a
 * one-byte header, for LowerTransportLayerDecoder to join again.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.util.ArrayList;
import java.util.List;

/**
 * 下层传输分包：每包首字节为包头，低 7 位为序号（从 0 开始），最高位表示最后一包
 */
public class LowerTransportLayerEncoder {

    static final int LAST_SEGMENT = 0x80;
    static final int INDEX_MASK = 0x7f;

    /**
     * @param upper 上层帧
     * @param mtu   每包最多的字节数（含包头）
     * @return 按顺序的分包
     */
    public static List<byte[]> generator(UpperTransportLayer upper, int mtu) {
        byte[] frame = upper.toBytes();
        // The header takes one byte of each segment, so mtu must be at least 2 for the offset to
        // advance. For example, a 10-byte frame with mtu 5 gives data chunks of 4, 4 and 2 under
        // headers 0x00, 0x01 and 0x82.
        int chunk = mtu - 1;
        List<byte[]> segments = new ArrayList<>();
        for (int offset = 0, index = 0; offset < frame.length; offset += chunk, index++) {
            int length = Math.min(chunk, frame.length - offset);
            byte[] segment = new byte[length + 1];
            boolean last = offset + length == frame.length;
            segment[0] = (byte) ((index & INDEX_MASK) | (last ? LAST_SEGMENT : 0));
            System.arraycopy(frame, offset, segment, 1, length);
            segments.add(segment);
        }
        return segments;
    }
}
