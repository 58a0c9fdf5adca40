/*
 * Hands over raw bytes keyed by characteristic UUID, with notifications and read replies kept
 * apart.
 */
package com.welrerio.hagallbjarkan.gatt;

import java.util.UUID;

/**
 * 数据接收回调
 */
public interface ReceiveCallback {

    void onCharacteristicChanged(UUID characteristic, byte[] data);

    void onCharacteristicRead(UUID characteristic, byte[] data);
}
