/*
 * Unchecked failure whose numeric code also appears in the message; for example, code 2 gives
 * "provision failed: 2".
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * 配网失败：1 时间超过 300，2 连接失败，3 写入失败，4 其它异常
 */
public class ProvisionException extends RuntimeException {

    private final int code;

    public ProvisionException(int code) {
        super("provision failed: " + code);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
