/*
 * Tests that ProtocolAnalyser's advert encoder and decoder agree field for field. The encoder
 * splits a model into byte groups, and Air.uuidRecord wraps them as a record for the decoder. The
 * decoder returns null for a network not in the given list, for a record with no UUID groups and
 * for a record cut shorter than its param count requires.
 */
package com.welrerio.hagallbjarkan.protocol.nonconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.welrerio.hagallbjarkan.Air;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class ProtocolAnalyserTest {

    /**
     * Includes 0xABCDEF, the network model() uses, so these round trips decode.
     */
    private static final List<Integer> NETWORKS = Arrays.asList(0x323447, 0xABCDEF);

    /**
     * A negative sn and a MAC with its top bit set check that signed and full-width values survive
     * encoding.
     */
    private static ADVModel model(int... params) {
        ADVModel model = new ADVModel();
        model.setOpCode((byte) 0x2A);
        model.setNetworkId(0xABCDEF);
        model.setSn(-3);
        model.setMacAddress(0x80001234);
        model.setProductId(0x0ABC);
        model.setFirmwareId(0x0D);
        model.setParam(Air.bytes(params));
        model.setCrc(new byte[]{0x12, 0x34});
        return model;
    }

    /**
     * Compares every field and the param and CRC contents, not object identity.
     */
    private static void assertSame(ADVModel expected, ADVModel actual) {
        assertEquals(expected.getOpCode(), actual.getOpCode());
        assertEquals(expected.getNetworkId(), actual.getNetworkId());
        assertEquals(expected.getSn(), actual.getSn());
        assertEquals(expected.getMacAddress(), actual.getMacAddress());
        assertEquals(expected.getProductId(), actual.getProductId());
        assertEquals(expected.getFirmwareId(), actual.getFirmwareId());
        assertArrayEquals(expected.getParam(), actual.getParam());
        assertArrayEquals(expected.getCrc(), actual.getCrc());
    }

    @Test
    public void whatIsEncodedIsDecodedFieldForField() {
        ADVModel none = model();
        byte[][] groups = ProtocolAnalyser.encoderAdvModel(none);
        assertEquals(4, groups.length);
        // With no params there are four groups, the first being the opcode 0x2A followed by
        // network 0xABCDEF in big-endian order.
        assertArrayEquals(new byte[]{0x2A, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF}, groups[0]);
        assertSame(none, ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(groups), NETWORKS));

        ADVModel nine = model(1, 2, 3, 4, 5, 6, 7, 8, 9);
        groups = ProtocolAnalyser.encoderAdvModel(nine);
        // Nine params take two more groups, six in all.
        assertEquals(6, groups.length);
        assertSame(nine, ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(groups), NETWORKS));
    }

    @Test
    public void otherNetworksAndOtherRecordsAreNotDecoded() {
        byte[][] groups = ProtocolAnalyser.encoderAdvModel(model(1, 2));
        // The model's network 0xABCDEF is missing from this list, so nothing is decoded.
        assertNull(ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(groups), Collections.singletonList(0x323447)));

        // A flags structure and manufacturer data, but no UUID list at all.
        byte[] withoutUuids = {2, 0x01, 0x06, 5, (byte) 0xFF, 0x53, 0x5A, 1, 2};
        assertNull(ProtocolAnalyser.decoderAdvModel(withoutUuids, NETWORKS));

        // The param count says 9, but the record ends after four groups.
        byte[][] cut = ProtocolAnalyser.encoderAdvModel(model(1, 2, 3, 4, 5, 6, 7, 8, 9));
        assertNull(ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(Arrays.copyOf(cut, 4)), NETWORKS));
    }
}
