/*
 * Holds the fields of a connectionless advertising packet. The setters for the fixed-width fields
 * reject values outside their bit width by throwing RuntimeException. The fields sn, macAddress
 * and crc are stored unchecked.
 */
package com.welrerio.hagallbjarkan.protocol.nonconnect;

import java.util.Arrays;

/*
    非连接数据包协议
 */
public class ADVModel {
    private byte opCode;//操作码 6 bit
    private int networkId;//网络id 24 bit
    private int sn;
    private int macAddress;
    private int productId;//产品id 12 bit
    private int firmwareId;//固件版本 4 bit
    private byte[] param;//0 to 9 octets
    private byte[] crc;//检查码

    public byte getOpCode() {
        return opCode;
    }

    public void setOpCode(byte opCode) {
        // Six bits allow 0 to 63. Since opCode is a byte, a value such as (byte) 0x80 arrives as
        // -128 and is rejected.
        if (opCode < 0 || opCode > 63) {
            throw new RuntimeException("OpCode out of range");
        }
        this.opCode = opCode;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        // The upper bound 16777215 is 2^24 - 1, the largest value that fits the 24-bit field.
        if (networkId < 0 || networkId > 16777215) {
            throw new RuntimeException("Network ID out of range.");
        }
        this.networkId = networkId;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(int macAddress) {
        this.macAddress = macAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        // Twelve bits give 2^12 - 1 = 4095 as the largest product id.
        if (productId < 0 || productId > 4095) {
            throw new RuntimeException("ProductId out of range");
        }
        this.productId = productId;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(int firmwareId) {
        // Four bits give 2^4 - 1 = 15 as the largest firmware id.
        if (firmwareId < 0 || firmwareId > 15) {
            throw new RuntimeException("FirmwareId out of range");
        }
        this.firmwareId = firmwareId;
    }

    public byte[] getParam() {
        return param;
    }

    public void setParam(byte[] param) {
        // An array of 0 to 9 bytes is accepted, and a null array throws NullPointerException on
        // the length check.
        if (param.length > 9) {
            throw new RuntimeException("param out of range");
        }
        this.param = param;
    }

    public byte[] getCrc() {
        return crc;
    }

    public void setCrc(byte[] crc) {
        this.crc = crc;
    }

    @Override
    public String toString() {
        // Arrays.toString shows the byte contents of param and crc, printing "null" when either
        // has not been set.
        return "ADVModel{" +
                "opCode=" + opCode +
                ", networkId=" + networkId +
                ", sn=" + sn +
                ", macAddress=" + macAddress +
                ", productId=" + productId +
                ", firmwareId=" + firmwareId +
                ", param=" + Arrays.toString(param) +
                ", crc=" + Arrays.toString(crc) +
                '}';
    }
}
