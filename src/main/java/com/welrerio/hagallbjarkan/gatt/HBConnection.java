/*
 * Describes one GATT link: connecting with reconnect and attempt options, MTU access, connect and
 * receive callbacks, choosing the characteristic to enable notifications on, and reads and writes
 * addressed by service and characteristic UUID, with each write giving a WriteFuture.
 */
package com.welrerio.hagallbjarkan.gatt;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.welrerio.hagallbjarkan.gatt.impl.WriteFuture;

import java.util.UUID;

public interface HBConnection {

    void connect(Context context, boolean autoReconnect, int attempt, BluetoothDevice device);

    void disconnect();

    boolean isConnected();

    int getMtu();

    void setMtu(int mtu);

    void setConnectCallback(ConnectCallback callback);

    void setReceiveCallback(ReceiveCallback callback);

    void setEnableNotifyCharacteristic(UUID service, UUID characteristic);

    WriteFuture<Boolean> write(UUID service, UUID characteristic, byte[] data);

    void read(UUID service, UUID characteristic, byte[] data);
}
