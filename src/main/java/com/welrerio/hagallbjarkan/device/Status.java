package com.welrerio.hagallbjarkan.device;

/**
 * 设备状态
 */
public enum Status {
    //在线
    ONLINE,
    //离线
    OFFLINE,
    //已连接
    CONNECTED,
    //未连接
    DISCONNECT
}
