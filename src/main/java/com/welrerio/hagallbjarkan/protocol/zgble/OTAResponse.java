/*
 * Holds an OTA reply: a success flag, a command, a length and a payload. Only the flag and the
 * payload have getters, and the payload array is returned as stored.
 */
package com.welrerio.hagallbjarkan.protocol.zgble;

/**
 * ota 回复，由 {@link OTAProtocol#decoder(byte[])} 创建
 */
public class OTAResponse {

    private final boolean isSuccess;
    private final int cmd;
    private final int len;
    private final byte[] payload;

    public OTAResponse(boolean isSuccess, int cmd, int len, byte[] payload) {
        this.isSuccess = isSuccess;
        this.cmd = cmd;
        this.len = len;
        this.payload = payload;
    }

    public boolean isOk() {
        return isSuccess;
    }

    public byte[] getPayload() {
        return payload;
    }
}
