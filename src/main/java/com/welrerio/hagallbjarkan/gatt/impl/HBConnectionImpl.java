/*
 * Drives one BLE GATT client link through a fixed setup chain and runs characteristic writes one
 * at a time. connect() opens the GATT with this object as its callback, and each stage starts the
 * next from its callback: a state change discovers services, discovery caches them and requests
 * the MTU, and the MTU result enables notifications on the chosen characteristic. Only the last
 * stage sets the state to connected and calls onConnected. Any failed stage, and any callback
 * after disconnect(), goes to onDisconnected(). Callbacks and public calls synchronize on this
 * instance, and the reconnect thread waits on the same monitor to learn that a link dropped.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.atomic.AtomicInteger;

public class HBConnectionImpl extends BluetoothGattCallback implements HBConnection {
    private static final String TAG = HBConnectionImpl.class.getName();
    // Client characteristic configuration: the peer sends notifications once it is written.
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private ConnectCallback mConnectCallback;
    private ReceiveCallback mReceiveCallback;
    private final Map<UUID, BluetoothGattService> mServices = new HashMap<>();
    // The head of the queue is the write currently in flight.
    private final ConcurrentLinkedDeque<Writer> writeMessagesQueue = new ConcurrentLinkedDeque<>();

    private BluetoothGatt mGatt;
    private UUID notifyServiceUuId, notifyCharacteristicUuId;
    /**
     * Attempts left in the reconnect loop. A negative value is never decremented, so it never
     * reaches zero and retries have no limit. A finished setup resets it from initAttemptConnect,
     * so the budget counts only consecutive failed attempts.
     */
    private final AtomicInteger attemptConnect = new AtomicInteger(-1);
    private int initAttemptConnect = -1;
    private int mMtu = 256;
    private int requestMtu = 256;
    /**
     * Holds a BluetoothProfile state. STATE_CONNECTED is set only when setup finishes, never
     * straight from onConnectionStateChange, so isConnected() is true only after notification
     * setup.
     */
    private int state;
    /**
     * Set only by disconnect() and cleared by connect(). While it is true, each GATT callback that
     * checks it tears the link down, and the reconnect loop ends.
     */
    private boolean isDisconnected = false;
    /**
     * Cleared by connect() and set again by disconnect(), so a second connect() does nothing until
     * the current session is ended with disconnect().
     */
    private boolean enableConnect = true;

    public HBConnectionImpl() {
        state = BluetoothProfile.STATE_DISCONNECTED;
    }

    /**
     * Common teardown: marks the link disconnected, fails every queued write, closes the GATT,
     * wakes the reconnect thread and reports the drop. It runs for user disconnects and link
     * failures alike.
     */
    private void onDisconnected() {
        synchronized (this) {
            Log.i(TAG, "onDisconnected.");
            state = BluetoothProfile.STATE_DISCONNECTED;
            // Each queued write, including the one in flight, is failed and removed, so a later
            // link starts with an empty queue.
            notifyWriteFutureDisconnect();
            releaseConnection();
            // Wakes the reconnect loop started in connect().
            notify();
            if (null != mConnectCallback) {
                mConnectCallback.onDisconnected();
            }
        }
    }

    private void notifyWriteFutureDisconnect() {
        // ConcurrentLinkedDeque's iterator supports remove() while iterating, so futures are
        // failed and dropped in a single pass.
        for (Iterator<Writer> iterator = writeMessagesQueue.iterator(); iterator.hasNext(); ) {
            iterator.next().writeFuture.setThrowable(new RuntimeException("write failed."));
            iterator.remove();
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        synchronized (this) {
            // A connected report only moves on to service discovery; the state keeps its previous
            // value until the whole setup completes.
            if (BluetoothProfile.STATE_CONNECTED != newState) {
                state = newState;
            }
            Log.i(TAG, " connection state  " + state + " status " + status);
            // The conditions are tested left to right, so discoverServices() starts only when the
            // link came up with success and no disconnect() is pending. A false return from it
            // also tears down.
            if (status != BluetoothGatt.GATT_SUCCESS || newState != BluetoothProfile.STATE_CONNECTED || isDisconnected || !gatt.discoverServices()) {
                onDisconnected();
            } else {
                Log.i(TAG, " discover services succeed. ");
            }
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        synchronized (this) {
            // Restores the size to request, 256 unless setMtu() chose another, since mMtu holds the
            // usable payload of the previous link.
            mMtu = requestMtu;
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            Log.i(TAG, " onServicesDiscovered ");
            // Services are cached by UUID for writeValue() and onMtuChanged(); a UUID seen again
            // replaces its earlier entry.
            for (BluetoothGattService service : gatt.getServices()) {
                mServices.put(service.getUuid(), service);
            }
            // The answer arrives in onMtuChanged, which continues the setup.
            if (!gatt.requestMtu(mMtu)) {
                onDisconnected();
            } else {
                Log.i(TAG, " request mtu succeed. ");
            }
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        synchronized (this) {
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            Log.i(TAG, " onMtuChange " + mtu);

            // For example, a peer granting 256 leaves getMtu() returning 252.
            mMtu = mtu - 4;

            // If either UUID is unset, or the service or characteristic is absent, notification
            // setup is skipped and the connection is still reported connected. When the
            // characteristic has a client configuration descriptor, the peer is asked to notify and
            // onDescriptorWrite reports the connection.
            if (null != notifyServiceUuId && null != notifyCharacteristicUuId) {
                BluetoothGattService service = mServices.get(notifyServiceUuId);
                if (null != service) {
                    BluetoothGattCharacteristic characteristic = service.getCharacteristic(notifyCharacteristicUuId);
                    if (null != characteristic) {
                        if (gatt.setCharacteristicNotification(characteristic, true)) {
                            Log.i(TAG, " enable notification succeed.");
                            // If the characteristic has no configuration descriptor, control falls
                            // out of these blocks and the connection is reported at once.
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
                            if (null != descriptor) {
                                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                                // A rejected descriptor write tears down. Otherwise the return
                                // leaves reporting to onDescriptorWrite.
                                if (!gatt.writeDescriptor(descriptor)) {
                                    onDisconnected();
                                }
                                return;
                            }
                        } else {
                            onDisconnected();
                            Log.i(TAG, " enable notification failed.");
                            return;
                        }
                    }
                }
            }
            state = BluetoothGatt.STATE_CONNECTED;
            // A finished setup restores the full attempt budget for the next drop.
            attemptConnect.set(initAttemptConnect);
            if (null != mConnectCallback) {
                mConnectCallback.onConnected();
            }
        }
    }

    /**
     * Ends the setup that onMtuChanged began by asking the peer to notify, as onMtuChanged does
     * when there is nothing to ask.
     */
    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        synchronized (this) {
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            state = BluetoothGatt.STATE_CONNECTED;
            attemptConnect.set(initAttemptConnect);
            if (null != mConnectCallback) {
                mConnectCallback.onConnected();
            }
        }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        synchronized (this) {
            if (isDisconnected) {
                onDisconnected();
                return;
            }

            // Notifications that arrive before setup completes, or after the state has left
            // connected, tear the link down instead of reaching the receive callback.
            if (state == BluetoothProfile.STATE_CONNECTED) {
                if (null != mReceiveCallback) {
                    mReceiveCallback.onCharacteristicChanged(characteristic.getUuid(), characteristic.getValue());
                }
            } else {
                onDisconnected();
            }
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        synchronized (this) {
            if (status != BluetoothGatt.GATT_SUCCESS || isDisconnected) {
                onDisconnected();
                return;
            }
            // A successful completion resolves the write in flight and starts the next queued one.
            writeNext();
        }
    }

    @Override
    public boolean isConnected() {
        return state == BluetoothProfile.STATE_CONNECTED;
    }

    @Override
    public void setEnableNotifyCharacteristic(UUID serviceUuid, UUID charUuid) {
        notifyServiceUuId = serviceUuid;
        notifyCharacteristicUuId = charUuid;
    }

    @Override
    public void setConnectCallback(ConnectCallback callback) {
        mConnectCallback = callback;
    }

    @Override
    public void setReceiveCallback(ReceiveCallback callback) {
        mReceiveCallback = callback;
    }

    @Override
    public void setMtu(int mtu) {
        // Requested on every connection; mMtu is replaced on the next onMtuChanged.
        requestMtu = mtu;
        mMtu = mtu;
    }

    @Override
    public int getMtu() {
        return mMtu;
    }

    private void connectGatt(Context context, BluetoothDevice device) {
        // TRANSPORT_LE, available from API 23, requests a low-energy link. In both branches
        // autoConnect is false, so the platform makes one direct attempt and reports the outcome
        // through onConnectionStateChange.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            mGatt = device.connectGatt(context, false, this, BluetoothDevice.TRANSPORT_LE);
        } else {
            mGatt = device.connectGatt(context, false, this);
        }
    }

    @Override
    public void connect(Context context, boolean autoReconnect, int attempt, BluetoothDevice device) {
        synchronized (this) {
            // Ignored while a session is active; disconnect() enables it again.
            if (!enableConnect) return;
            this.initAttemptConnect = attempt;
            attemptConnect.set(attempt);
            enableConnect = false;
            isDisconnected = false;
            if (autoReconnect) {
                // Each pass makes one attempt and then waits on this object's monitor. wait()
                // releases the lock so callbacks can run, and onDisconnected() wakes the thread
                // for the next pass. With attempt 3, passes take the count from 3 to 2, 2 to 1 and
                // 1 to 0, and the fourth pass finds 0 and closes, so three attempts are made. With
                // attempt 0, no attempt is made and onClose follows at once.
                new Thread(() -> {
                    while (!isDisconnected) {
                        synchronized (HBConnectionImpl.this) {
                            try {
                                if (!isDisconnected) {
                                    if (attemptConnect.get() == 0) {
                                        // disconnect() sets isDisconnected, which ends the loop,
                                        // and reports onDisconnected before onClose is reported
                                        // here.
                                        disconnect();
                                        if (null != mConnectCallback) {
                                            mConnectCallback.onClose();
                                        }
                                        return;
                                    } else {
                                        if (null != mConnectCallback) {
                                            mConnectCallback.onConnecting();
                                        }
                                        if (attemptConnect.get() > 0) {
                                            attemptConnect.decrementAndGet();
                                        }
                                        Log.i(TAG, "Connecting...");
                                        connectGatt(context, device);
                                        wait();
                                    }
                                } else {
                                    Log.i(TAG, " isDisconnected true");
                                    return;
                                }
                            } catch (InterruptedException e) {
                                // An interrupt is only logged; the loop then runs another pass.
                                Log.i(TAG, Objects.toString(e.getMessage()));
                            }
                        }
                    }
                }).start();
            } else {
                // Without auto-reconnect there is one attempt and no counting, so a failure only
                // reports onDisconnected.
                if (null != mConnectCallback) {
                    mConnectCallback.onConnecting();
                }
                connectGatt(context, device);
            }
        }
    }

    @Override
    public void disconnect() {
        synchronized (this) {
            // This is set before the teardown, so the reconnect thread woken by onDisconnected()
            // leaves its loop instead of reconnecting.
            isDisconnected = true;
            enableConnect = true;
            onDisconnected();
        }
    }

    private void releaseConnection() {
        // Nothing to close before the first connect().
        if (null == mGatt) return;
        mGatt.disconnect();
        mGatt.close();
    }

    @Override
    public void read(UUID serviceUuId, UUID characteristicUuId, byte[] bytes) {

    }


    /**
     * One queued write: its target service and characteristic, its payload and the future that
     * reports its outcome.
     */
    public static class Writer {
        private final UUID serviceUuId;
        private final UUID characteristicUuId;
        private final byte[] bytes;
        private final WriteFuture<Boolean> writeFuture;

        public Writer(UUID serviceUuId, UUID characteristicUuId, byte[] bytes, WriteFuture<Boolean> writeFuture) {
            this.serviceUuId = serviceUuId;
            this.characteristicUuId = characteristicUuId;
            this.bytes = bytes;
            this.writeFuture = writeFuture;
        }
    }

    /**
     * Starts one characteristic write. It returns true when the GATT accepted the write, so a
     * completion will arrive in onCharacteristicWrite. When it returns false, the writer's future
     * has already been failed with the reason: a dropped link, a missing service, a missing
     * characteristic or a refused start.
     */
    private boolean writeValue(Writer writer) {
        if (state == BluetoothGatt.STATE_DISCONNECTED) {
            writer.writeFuture.setThrowable(new RuntimeException("write failed."));
            return false;
        }
        BluetoothGattService service = mServices.get(writer.serviceUuId);
        if (null != service) {
            BluetoothGattCharacteristic characteristic =
                    service.getCharacteristic(writer.characteristicUuId);
            if (null != characteristic) {
                characteristic.setValue(writer.bytes);
                // Returns false when the platform refuses to start the write.
                boolean write = mGatt.writeCharacteristic(characteristic);
                Log.i(TAG, " writeValue " + write);
                if (write) {
                    return true;
                } else {
                    writer.writeFuture.setThrowable(new RuntimeException("write failed."));
                }
            } else {
                writer.writeFuture.setThrowable(new NullPointerException("Not found the characteristic uuid : " + writer.characteristicUuId.toString()));
            }
        } else {
            writer.writeFuture.setThrowable(new NullPointerException("Not found the service uuid : " + writer.serviceUuId.toString()));
        }
        return false;
    }

    /**
     * The head is the write whose completion just arrived, so it resolves true. The next write is
     * then started and, once started, put back at the head so the next completion resolves it. A
     * write that cannot start has already failed; it goes back at the head only so that the
     * recursive call drops it, its true ignored, and starts the one after it.
     */
    private void writeNext() {
        Writer writer = writeMessagesQueue.pollFirst();
        if (null != writer) {
            writer.writeFuture.set(true);
            writer = writeMessagesQueue.pollFirst();
            if (null != writer) {
                if (!writeValue(writer)) {
                    writeMessagesQueue.addFirst(writer);
                    writeNext();
                } else {
                    writeMessagesQueue.addFirst(writer);
                }
            }
        }
    }

    @Override
    public WriteFuture<Boolean> write(UUID serviceUuId, UUID characteristicUuId, byte[] bytes) {
        synchronized (this) {
            WriteFuture<Boolean> writeFuture = new WriteFuture<>();
            if (isDisconnected) {
                writeFuture.setThrowable(new RuntimeException("write failed."));
            } else {
                Writer writer = new Writer(serviceUuId, characteristicUuId, bytes, writeFuture);
                // An empty queue means no write is in flight, so this one starts now and, if it
                // starts, becomes the head. A write that cannot start is not queued, and its
                // future has already failed. Otherwise the write waits at the tail until
                // writeNext() reaches it.
                if (writeMessagesQueue.size() == 0) {
                    if (writeValue(writer)) {
                        writeMessagesQueue.addFirst(writer);
                    }
                } else {
                    writeMessagesQueue.add(writer);
                }
            }
            return writeFuture;
        }
    }
}
