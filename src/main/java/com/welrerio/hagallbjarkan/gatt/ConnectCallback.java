/*
 * Listener for connection state changes, with one method per state.
 */
package com.welrerio.hagallbjarkan.gatt;

/**
 * 连接状态回调
 */
public interface ConnectCallback {

    void onConnecting();

    void onConnected();

    void onDisconnected();

    /**
     * 重连次数用完，连接关闭
     */
    void onClose();
}
