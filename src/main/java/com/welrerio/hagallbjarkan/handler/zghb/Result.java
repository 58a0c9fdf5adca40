package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * 设备以 JSON 回复的结果：code 为 0 表示成功，payload 为内容
 */
public class Result<T> {

    private int code;

    private T payload;

    public int getCode() {
        return code;
    }

    public T getPayload() {
        return payload;
    }
}
