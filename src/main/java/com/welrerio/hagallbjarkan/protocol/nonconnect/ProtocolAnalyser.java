/*
 * Converts between an ADVModel and the 32-bit service UUIDs of a BLE advertisement. Encoding
 * writes the header, the parameters and the CRC into one buffer padded to whole 4-byte groups,
 * then splits it. Decoding walks the AD structures of a scan record and gathers every 32-bit UUID
 * back into one packet. It then checks the lengths and the network id before filling a new model.
 * Both methods are stateless and share only the layout constants.
 */
package com.welrerio.hagallbjarkan.protocol.nonconnect;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * 非连接数据包的编解码
 * <p>
 * 数据包（高位在前）：opCode(1) networkId(3) sn(1) macAddress(4) productId 12 bit + firmwareId 4 bit(2)
 * 参数个数(1) 参数(0~9) crc(2)，再补 0 到 4 的倍数。每 4 个字节为一个 32 bit 的服务 UUID
 */
public class ProtocolAnalyser {

    private static final int HEADER_LENGTH = 12;
    private static final int CRC_LENGTH = 2;

    /**
     * @return 每组 4 个字节
     */
    public static byte[][] encoderAdvModel(ADVModel model) {
        byte[] param = model.getParam();
        int length = HEADER_LENGTH + param.length + CRC_LENGTH;
        // Rounds up to a multiple of 4; for example, 3 parameter bytes give 12 + 3 + 2 = 17,
        // padded to 20, which is 5 groups ending in 3 zero bytes.
        byte[] packet = new byte[(length + 3) / 4 * 4];
        // Only the low 6 bits of opCode are kept, and the decoder masks the same way, so the top
        // two bits never survive a round trip.
        packet[0] = (byte) (model.getOpCode() & 0x3f);
        packet[1] = (byte) (model.getNetworkId() >> 16);
        packet[2] = (byte) (model.getNetworkId() >> 8);
        packet[3] = (byte) model.getNetworkId();
        packet[4] = (byte) model.getSn();
        packet[5] = (byte) (model.getMacAddress() >> 24);
        packet[6] = (byte) (model.getMacAddress() >> 16);
        packet[7] = (byte) (model.getMacAddress() >> 8);
        packet[8] = (byte) model.getMacAddress();
        // firmwareId must fit in 4 bits, or it spills into productId's bits. For example,
        // productId 0x123 and firmwareId 0x4 give 0x1234, written as bytes 0x12 and 0x34.
        int productAndFirmware = model.getProductId() << 4 | model.getFirmwareId();
        packet[9] = (byte) (productAndFirmware >> 8);
        packet[10] = (byte) productAndFirmware;
        // The count is stored in one byte, and the decoder rejects any count above 9.
        packet[11] = (byte) param.length;
        System.arraycopy(param, 0, packet, HEADER_LENGTH, param.length);
        // The CRC is copied as given, not computed here, so getCrc must hold at least 2 bytes.
        System.arraycopy(model.getCrc(), 0, packet, HEADER_LENGTH + param.length, CRC_LENGTH);

        // Each group is 4 consecutive packet bytes, high byte first, in packet order.
        byte[][] groups = new byte[packet.length / 4][4];
        for (int i = 0; i < groups.length; i++) {
            System.arraycopy(packet, i * 4, groups[i], 0, 4);
        }
        return groups;
    }

    /**
     * @param scanRecord 广播数据
     * @param networkIds 接受的网络id
     * @return 不是本协议，或网络id不在 networkIds 中时返回 null
     */
    public static ADVModel decoderAdvModel(byte[] scanRecord, List<Integer> networkIds) {
        if (scanRecord == null) {
            return null;
        }
        // 32 bit 服务 UUID 列表（AD type 0x05 完整，0x04 不完整），每个 UUID 低位在前
        ByteArrayOutputStream uuids = new ByteArrayOutputStream();
        for (int b = 0; b < scanRecord.length; ) {
            // An AD length counts the type byte plus the data, and a zero length marks the end of
            // the used part of the record.
            int length = scanRecord[b] & 0xff;
            // The structure spans b to b + length, so that last index must lie inside the record.
            // For example, with a 31-byte record, b = 28 and length = 3 would need index 31, so
            // parsing stops.
            if (length == 0 || b + length >= scanRecord.length) {
                break;
            }
            int type = scanRecord[b + 1] & 0xff;
            if (type == 0x05 || type == 0x04) {
                // The data runs from b + 2 to b + length. Whole 4-byte UUIDs are taken, and
                // leftover bytes are skipped; for example, length 9 is the type byte plus 8 data
                // bytes, which gives two UUIDs.
                for (int offset = b + 2; offset + 4 <= b + 1 + length; offset += 4) {
                    // Reversing each UUID restores the high-byte-first order the encoder laid out.
                    for (int i = 3; i >= 0; i--) {
                        uuids.write(scanRecord[offset + i]);
                    }
                }
            }
            // Skips the length byte plus the bytes it counts, to reach the next structure.
            b += length + 1;
        }
        byte[] packet = uuids.toByteArray();
        // 14 bytes is the minimum for the header plus the CRC with no parameters.
        if (packet.length < HEADER_LENGTH + CRC_LENGTH) {
            return null;
        }
        int paramLength = packet[11] & 0xff;
        // Only the minimum length is required, so padding after the CRC is ignored.
        if (paramLength > 9 || packet.length < HEADER_LENGTH + paramLength + CRC_LENGTH) {
            return null;
        }
        int networkId = (packet[1] & 0xff) << 16 | (packet[2] & 0xff) << 8 | (packet[3] & 0xff);
        // A null list rejects every packet.
        if (networkIds == null || !networkIds.contains(networkId)) {
            return null;
        }
        ADVModel model = new ADVModel();
        model.setOpCode((byte) (packet[0] & 0x3f));
        model.setNetworkId(networkId);
        model.setSn(packet[4]);
        model.setMacAddress((packet[5] & 0xff) << 24 | (packet[6] & 0xff) << 16 | (packet[7] & 0xff) << 8 | (packet[8] & 0xff));
        // Splits the two bytes back into 12 and 4 bits; for example, 0x12 0x34 gives productId
        // 0x123 and firmwareId 4.
        model.setProductId((packet[9] & 0xff) << 4 | (packet[10] & 0xff) >> 4);
        model.setFirmwareId(packet[10] & 0x0f);
        byte[] param = new byte[paramLength];
        System.arraycopy(packet, HEADER_LENGTH, param, 0, paramLength);
        model.setParam(param);
        byte[] crc = new byte[CRC_LENGTH];
        System.arraycopy(packet, HEADER_LENGTH + paramLength, crc, 0, CRC_LENGTH);
        model.setCrc(crc);
        return model;
    }
}
