/*
 * Tests splitting frames into segments and putting them back together.
 * LowerTransportLayerEncoder.generator cuts an upper frame into segments no longer than the given
 * size. A LowerTransportLayerDecoder keeps segments across calls and returns null until the last
 * one, when it returns the whole frame. A segment out of order drops what has been collected, and
 * command ids of 0x80 and above survive the round trip.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

public class TransportLayerTest {

    /**
     * Each byte is i * 3, so a misplaced byte changes the payload.
     */
    private static byte[] payload(int length) {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++) {
            payload[i] = (byte) (i * 3);
        }
        return payload;
    }

    @Test
    public void aFrameOverSeveralSegmentsIsRebuiltAtItsLastSegment() {
        byte[] payload = payload(20);
        // A 20-byte payload at an 8-byte limit takes four segments.
        List<byte[]> segments = LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, true, (byte) 9, (byte) 0x42, payload), 8);
        assertEquals(4, segments.size());
        LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        for (int i = 0; i < segments.size() - 1; i++) {
            assertTrue(segments.get(i).length <= 8);
            assertNull(decoder.getTransport(segments.get(i)));
        }
        UpperTransportLayer frame = decoder.getTransport(segments.get(3));
        assertEquals(0x42, frame.getCmdId());
        assertArrayEquals(payload, frame.getPayload());

        // At a 26-byte limit the same payload fits in one segment.
        assertEquals(1, LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, false, (byte) 0, (byte) 1, payload), 26).size());
    }

    @Test
    public void aSegmentOutOfOrderDropsWhatWasCollected() {
        LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
        List<byte[]> first = LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, false, (byte) 0, (byte) 1, payload(20)), 8);
        assertNull(decoder.getTransport(first.get(0)));
        // Segment 1 is skipped, so segment 2 arrives out of order and what was collected is
        // dropped; segment 3 cannot complete a frame either.
        assertNull(decoder.getTransport(first.get(2)));
        assertNull(decoder.getTransport(first.get(3)));

        List<byte[]> second = LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, false, (byte) 0, (byte) 2, payload(3)), 8);
        // The next frame is rebuilt from its own two segments alone, with none of the first
        // frame's bytes.
        assertNull(decoder.getTransport(second.get(0)));
        assertArrayEquals(payload(3), decoder.getTransport(second.get(1)).getPayload());
    }

    @Test
    public void commandIdsOf0x80AndUpComeBackAsTheyWereMade() {
        byte cmd = (byte) 0x80;
        List<byte[]> segments = LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(true, false, (byte) 0, cmd, new byte[0]), 252);
        UpperTransportLayer frame = new LowerTransportLayerDecoder().getTransport(segments.get(0));
        // The same int that subscribe(cmd, ...) is keyed on.
        int key = cmd;
        assertEquals(key, frame.getCmdId());
        assertEquals(0, frame.getPayload().length);
    }
}
