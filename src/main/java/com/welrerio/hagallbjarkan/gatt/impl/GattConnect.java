/*
 * Drives one BluetoothGatt link and is its own callback. A successful connection starts service
 * discovery, the discovered services are cached by UUID, and an MTU request follows. The
 * connection is made either directly or from a background thread that reconnects after each drop.
 * isDisconnect is a one-way switch set only by disconnect. Once it is set, connect and the
 * callbacks return early and the reconnect thread stops. The this monitor guards the state
 * changes, and autoConnectLock pairs the reconnect thread's wait with the notifies from state
 * changes and disconnect.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

public class GattConnect extends BluetoothGattCallback {

    private static final String TAG = GattConnect.class.getName();

    // 是否彻底断开连接,true就不会进行重连逻辑
    private boolean isDisconnect = false;
    // 是否自动重连
    private boolean autoConnect = false;
    /**
     * The reconnect thread waits on this lock between attempts. A notify starts the next attempt
     * or lets the thread see isDisconnect and stop.
     */
    private final Object autoConnectLock = new Object();

    // gatt连接器
    private BluetoothGatt mGatt;
    // gatt回调
    private GattCallback mGattCallback;
    // gatt Map
    private final Map<UUID, BluetoothGattService> mGattServices = new HashMap<>();

    private int mCurrentState = BluetoothProfile.STATE_DISCONNECTED;
    // 默认mtu为256
    private int mMtu = 256;

    /**
     * Passes false for connectGatt's own autoConnect; reconnection is handled by the thread in
     * connect. From API 23 on, TRANSPORT_LE forces an LE link. Each call replaces mGatt.
     */
    private void connectGatt(Context context, BluetoothDevice device) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, this);
        }
    }

    public GattConnect setGattCallback(GattCallback gattCallback) {
        this.mGattCallback = gattCallback;
        return this;
    }

    public GattConnect setMtu(int mtu) {
        this.mMtu = mtu;
        return this;
    }


    /**
     * Does nothing after disconnect. With autoConnect the thread loops: connect, wait until a drop
     * or disconnect notifies, then connect again. The loop ends when isDisconnect is set.
     */
    public void connect(Context context, BluetoothDevice device, boolean autoConnect) {

        synchronized (this) {
            if (isDisconnect) {
                return;
            }

            this.autoConnect = autoConnect;
            if (autoConnect) {
                new Thread(() -> {
                    while (!isDisconnect) {
                        synchronized (autoConnectLock) {
                            try {
                                if (isDisconnect) {
                                    return;
                                }

                                // 自动连接
                                connectGatt(context, device);

                                // wait releases autoConnectLock, which lets
                                // onConnectionStateChange and disconnect take it to notify. An
                                // interrupt only logs, and the loop makes another attempt.
                                autoConnectLock.wait();
                            } catch (InterruptedException e) {
                                Log.i(TAG, Objects.toString(e.getMessage()));
                            }
                        }
                    }

                    // 关闭重连
                    this.autoConnect = false;
                }).start();
            } else {
                // 默认直接连接
                connectGatt(context, device);
            }
        }
    }

    /**
     * Takes this and then autoConnectLock, the same order onConnectionStateChange uses, so neither
     * path can hold one lock while waiting for the other.
     */
    public void disconnect() {
        synchronized (this) {
            synchronized (autoConnectLock) {
                isDisconnect = true;
                if (mGatt != null) {
                    mGatt.disconnect();
                    mGatt.close();
                }
                // Wakes the reconnect thread so that it sees isDisconnect and exits instead of
                // connecting again.
                autoConnectLock.notifyAll();
            }
        }
    }

    /**
     * 断开连接
     */
    private void onDisconnect() {
        if (mGattCallback != null) {
            mGattCallback.onDisconnected();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }

            this.mCurrentState = newState;
            // Only a successful connect starts discovery. Any other status or state reports
            // onDisconnected without setting isDisconnect; with autoConnect the dropped gatt is
            // closed and the reconnect thread woken to connect again.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                // A false return means discovery could not start. On success the result arrives
                // later in onServicesDiscovered.
                if (gatt.discoverServices()) {
                    Log.i(TAG, "discovery succeed.");
                } else {
                    // 断开回调
                    disconnect();
                    onDisconnect();
                    Log.i(TAG, "discovery failed.");
                }
            } else {
                if (autoConnect) {
                    synchronized (autoConnectLock) {
                        gatt.close();
                        autoConnectLock.notifyAll();
                    }
                }
                // 断开回调
                onDisconnect();
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            // isDisconnect is tested first, so a closed instance never reaches checkStatus and its
            // disconnect call.
            if (isDisconnect || !checkStatus(status)) {
                return;
            }

            List<BluetoothGattService> services = gatt.getServices();
            if (services != null) {
                for (BluetoothGattService service : services) {
                    // Entries are keyed by UUID, so a repeated UUID keeps the last service. The
                    // map is never cleared, and entries from earlier connections stay until they
                    // are overwritten.
                    mGattServices.put(service.getUuid(), service);
                }
            }

            // 请求MTU
            if (gatt.requestMtu(mMtu)) {
                Log.i(TAG, "request mtu succeed.");
            } else {
                Log.i(TAG, "request mtu failed.");
                // 断开回调
                disconnect();
                onDisconnect();
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            if (isDisconnect) {
                return;
            }
        }
    }

    /**
     * 判断状态是否正常
     * @param status 状态
     * @return 结果
     */
    private boolean checkStatus(int status) {
        // Any status other than GATT_SUCCESS closes the link permanently and reports
        // onDisconnected before returning false.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            // 断开回调
            disconnect();
            onDisconnect();
            return false;
        }
        return true;
    }

    /**
     * onDisconnected is reached through onDisconnect for a dropped connection and for every
     * failure path in this class.
     */
    public interface GattCallback {

        void onConnected();

        void onReceive(UUID cUUID, byte[] value);

        void onDisconnected();

    }
}
