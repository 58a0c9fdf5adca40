/*
 * Stands in for the light's end of a GATT link in Robolectric tests. The constructor hooks every
 * new BluetoothGatt the device opens. For each one it adds the main and OTA services, puts a
 * wrapper in front of the app's callback, and schedules the connection result on its own thread.
 * Writes are recorded, and writes to the main write characteristic are fed to a decoder to collect
 * frames. Replies go back to the app as notifications. Tests shape the light's behaviour by
 * setting mtu, writeStatus, refuse and answer.
 */
package com.welrerio.hagallbjarkan;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.welrerio.hagallbjarkan.handler.zghb.Service;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;

/**
 * Plays a ZG light over GATT, as a phone's stack would: it offers the light's services, connects,
 * and completes each write later on its own thread, then hands what was written to the answer.
 */
public class ZGLight {

    /**
     * The Client Characteristic Configuration descriptor UUID (0x2902) from the Bluetooth
     * standard.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Every written value on any characteristic, in completion order. It is filled on the air
     * thread and read by the test thread, which is why it is a CopyOnWriteArrayList.
     */
    public final List<byte[]> written = new CopyOnWriteArrayList<>();
    /**
     * Gets an entry only when the decoder returns a non-null frame for a main-characteristic
     * write.
     */
    public final List<UpperTransportLayer> frames = new CopyOnWriteArrayList<>();
    /**
     * Sent to the app in onMtuChanged whatever the app asked for. A test can lower it to make the
     * app see a small MTU.
     */
    public volatile int mtu = 256;
    /**
     * The status every completed write reports to the app. Setting GATT_FAILURE makes each later
     * write fail.
     */
    public volatile int writeStatus = BluetoothGatt.GATT_SUCCESS;
    /**
     * When set, the next link is reported disconnected with status 133 instead of connected.
     */
    public volatile boolean refuse = false;
    /** Gets each written value with its characteristic, after the write completed. */
    public volatile BiConsumer<UUID, byte[]> answer = (characteristic, value) -> {
    };

    /**
     * One thread, so callbacks reach the app in the order they were scheduled and never on the
     * caller's thread, much as a real stack delivers them.
     */
    private final ExecutorService air = Executors.newSingleThreadExecutor();
    /**
     * One decoder serves all writes of this light, because a frame's segments arrive in separate
     * writes.
     */
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
    /**
     * The latest link and its original app callback, which notify uses. Both are null until the
     * app first connects.
     */
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback connection;

    public ZGLight(BluetoothDevice device) {
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        // The app's callback is saved before the shadow's callback is replaced, so the wrapper can
        // forward to it.
        BluetoothGattCallback callback = shadow.getGattCallback();
        gatt = newGatt;
        connection = callback;
        shadow.addDiscoverableService(service(shadow, Service.SERVICE_UUID, Service.WRITE_UUID, Service.READ_UUID));
        shadow.addDiscoverableService(service(shadow, Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, Service.OTA_READ_UUID));
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                callback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                callback.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int requested, int status) {
                // The requested value is dropped and the mtu field is reported in its place.
                callback.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                // The value is copied now, because the app may set the characteristic's next value
                // before the air thread runs.
                byte[] value = characteristic.getValue().clone();
                air.execute(() -> {
                    written.add(value);
                    if (characteristic.getUuid().equals(Service.WRITE_UUID)) {
                        // Only main-characteristic writes carry transport segments. OTA writes are
                        // just recorded in written.
                        UpperTransportLayer frame = decoder.getTransport(value);
                        if (frame != null) {
                            frames.add(frame);
                        }
                    }
                    // The app hears of the completion before answer runs, so a reply sent from
                    // answer cannot arrive ahead of its write's completion.
                    callback.onCharacteristicWrite(g, characteristic, writeStatus);
                    answer.accept(characteristic.getUuid(), value);
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                air.execute(() -> callback.onDescriptorWrite(g, descriptor, status));
            }
        });
        // The outcome comes later on the air thread, not inside the connect call, so the app sees
        // it asynchronously as it would from a radio.
        air.execute(() -> {
            if (refuse) {
                callback.onConnectionStateChange(newGatt, 133, BluetoothProfile.STATE_DISCONNECTED);
            } else {
                callback.onConnectionStateChange(newGatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
            }
        });
    }

    /**
     * Each service gets a write characteristic and a notify characteristic carrying the CCC
     * descriptor. allowCharacteristicNotification lets the shadow accept the app's request to
     * enable notifications on it.
     */
    private static BluetoothGattService service(ShadowBluetoothGatt shadow, UUID uuid, UUID write, UUID read) {
        BluetoothGattService service = new BluetoothGattService(uuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(write, BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(read, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        shadow.allowCharacteristicNotification(notify);
        return service;
    }

    /** What the app wrote to the characteristic's client configuration, null if nothing. */
    public byte[] clientConfig(UUID service, UUID characteristic) {
        // Only valid once a link exists, since gatt is null before that.
        return gatt.getService(service).getCharacteristic(characteristic).getDescriptor(CLIENT_CONFIG).getValue();
    }

    /** Sends a value as a notification of the characteristic. */
    public void notify(UUID service, UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = gatt.getService(service).getCharacteristic(characteristic);
        c.setValue(value);
        // This calls the app's original callback directly on the caller's thread, bypassing the
        // wrapper and the air thread.
        connection.onCharacteristicChanged(gatt, c);
    }

    /** Sends a frame to the app in segments of at most segmentSize bytes. */
    public void reply(byte cmd, byte[] payload, int segmentSize) {
        // cmd and payload are wrapped into one upper-layer frame. The encoder splits that frame,
        // and each segment goes out as its own notification, in order.
        for (byte[] segment : LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, false, (byte) 0, cmd, payload), segmentSize)) {
            notify(Service.SERVICE_UUID, Service.READ_UUID, segment);
        }
    }
}
