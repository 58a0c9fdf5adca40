/*
 * Rebuilds one UpperTransportLayer from segments made by LowerTransportLayerEncoder. The bytes
 * gathered so far and the next expected index persist between calls, which is why getTransport is
 * synchronized.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import java.io.ByteArrayOutputStream;

/**
 * 下层传输组包，每个连接一个：按序收集分包，收到最后一包时返回上层帧
 */
public class LowerTransportLayerDecoder {

    private final ByteArrayOutputStream collected = new ByteArrayOutputStream();
    private int nextIndex = 0;

    /**
     * @param segment 收到的一包
     * @return 完整的上层帧，尚未收齐时返回 null
     */
    public synchronized UpperTransportLayer getTransport(byte[] segment) {
        if (segment == null || segment.length == 0) {
            return null;
        }
        int index = segment[0] & LowerTransportLayerEncoder.INDEX_MASK;
        // A segment with index 0 always starts over, dropping any partial frame that was never
        // finished.
        if (index == 0) {
            // 首包开始一个新的帧
            collected.reset();
        } else if (index != nextIndex) {
            // 乱序，丢弃已收集的数据
            collected.reset();
            nextIndex = 0;
            return null;
        }
        // Skips the one-byte segment header.
        collected.write(segment, 1, segment.length - 1);
        nextIndex = index + 1;
        if ((segment[0] & LowerTransportLayerEncoder.LAST_SEGMENT) == 0) {
            return null;
        }
        // fromBytes returns null when the length field disagrees with the gathered bytes, so a
        // finished but malformed frame also yields null. The state is reset either way.
        UpperTransportLayer upper = UpperTransportLayer.fromBytes(collected.toByteArray());
        collected.reset();
        nextIndex = 0;
        return upper;
    }
}
