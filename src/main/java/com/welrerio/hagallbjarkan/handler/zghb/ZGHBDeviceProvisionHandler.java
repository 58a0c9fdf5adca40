/*
 * Finds nearby devices over BLE scans and reads their Wi-Fi network info over a GATT connection.
 * onFilter drops any scan whose MAC address is in the macAddresses set. Otherwise it merges the
 * scan into the devices cache and posts that cached device as an event. provisionDevice connects
 * to one device and registers a subscriber for command 7. It then writes the request and blocks
 * until the JSON reply arrives or 5 seconds pass, emitting the payload or a ProvisionException.
 * Both macAddresses and devices are guarded by lockUtils, which the mutators take as a write lock
 * and onFilter as a read lock.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.impl.ConnectionFuture;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;

import io.reactivex.rxjava3.core.Observable;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ZGHBDeviceProvisionHandler extends ProvisionHandler {

    private static final String TAG = ZGHBDeviceProvisionHandler.class.getName();

    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(0);

    private final LockUtils lockUtils = new LockUtils();

    /**
     * MACs in this set are excluded from scan results, so a listed device never reaches the
     * devices cache through onFilter.
     */
    private final Set<String> macAddresses = new HashSet<>();

    public ZGHBDeviceProvisionHandler(List<String> macAddresses) {
        this.macAddresses.addAll(macAddresses);
    }

    @Override
    public void onAdd() {
        Log.i(TAG, toString() + " onAdd ");
    }

    @Override
    public void onRemove() {
        Log.i(TAG, toString() + " onRemove ");
    }

    @Override
    public void onShutdown() {
        lockUtils.writeLock(devices::clear);
        Log.i(TAG, toString() + " shutdown. ");
    }

    /**
     * Makes the set follow macList, matching entries by equals. The newList callback adds a MAC
     * and evicts its cached device, and the remove callback drops a MAC from the set. The diff
     * runs on a copy, so the set is changed while the comparison walks a stable list.
     */
    public void updateMacList(List<String> macList) {
        lockUtils.writeLock(() -> {
            List<String> list = new ArrayList<>(macAddresses.size());
            list.addAll(macAddresses);

            CompareUtils.compareList(list, macList)
                    .filter((old, cur) -> old.equals(cur))
                    .newList(it -> {
                        macAddresses.add(it);
                        devices.remove(it);
                        Log.i("updateMacList", toString() + " new mac " + it);
                    })
                    .remove(it -> {
                        macAddresses.remove(it);
                        Log.i("updateMacList", toString() + " remove mac " + it);
                    })
                    .execute();
        });
    }

    public void addMacAddress(String macAddress) {
        lockUtils.writeLock(() -> {
            macAddresses.add(macAddress);
            // A MAC that becomes excluded also loses its cached entry, so it can no longer be
            // served from devices.
            devices.remove(macAddress);
        });
    }

    public void removeMacAddress(String macAddress) {
        lockUtils.writeLock(() -> macAddresses.remove(macAddress));
    }

    public void clearMacAddress() {
        lockUtils.writeLock(macAddresses::clear);
    }

    public Observable<WifiNetworkInfo> provisionDevice(Context context, ZGHBDevice zghbDevice) {
        // Runs connect, request and wait on one emitter. Errors are ProvisionException 2 when the
        // connection fails, 3 when the write fails, 1 when the reply's time exceeds 300, and 4 for
        // any other throwable.
        return RxJavaUtils.create(emitter -> {
            HBConnection hbConnection = new HBConnectionImpl();
            hbConnection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            ConnectionFuture connectionFuture = new ConnectionFuture();
            hbConnection.setConnectCallback(connectionFuture);
            hbConnection.setReceiveCallback(new ZGHBReceiveCallback(zghbDevice, ZGHBDeviceProvisionHandler.this));
            hbConnection.connect(context, true, 5, zghbDevice.getResult().getDevice());
            // syncConnect blocks until the connection attempt resolves, and false means the device
            // could not be connected.
            if (connectionFuture.syncConnect()) {
                Subscriber subscriber = null;
                try {
                    ResultFuture<WifiNetworkInfo> resultFuture = new ResultFuture<>();
                    // Replies are parsed from UTF-8 JSON. A reply with a non-zero code or a null
                    // payload is ignored, so the wait continues until a valid reply arrives or it
                    // times out.
                    subscriber = (cmdId, data, baseDevice) -> {
                        try {
                            String dataStr = new String(data, StandardCharsets.UTF_8);
                            Result<WifiNetworkInfo> result = new Gson().fromJson(dataStr, new TypeToken<Result<WifiNetworkInfo>>() {
                            }.getType());

                            if (result.getCode() == 0 && result.getPayload() != null) {
                                resultFuture.setValue(result.getPayload());
                            }

                        } catch (Throwable throwable) {
                            resultFuture.setThrowable(throwable);
                        }
                    };
                    // Command 7 asks the device for its Wi-Fi network info
                    subscribe(7, subscriber);
                    // The subscriber is registered first so a fast reply to this type 0, command 7
                    // write with an empty payload is not missed.
                    if (ZGHBWriteUtils.write((byte) 0, (byte) 7, "".getBytes(), hbConnection)) {
                        // Waits up to 5000 ms. A null or failed value makes the next line throw,
                        // which the outer catch turns into error 4.
                        WifiNetworkInfo result = resultFuture.getValue(5 * 1000);
                        // For example, a reply time of 301 fails with code 1, while 300 is
                        // emitted.
                        if (result.getTime() > 300) {
                            emitter.onError(new ProvisionException(1));
                        } else {
                            emitter.onNext(result);
                        }
                    } else {
                        emitter.onError(new ProvisionException(3));
                    }
                } catch (Throwable throwable) {
                    emitter.onError(new ProvisionException(4));
                } finally {
                    // Disconnecting and unsubscribing happen on every path after a successful
                    // connect, including errors, so no connection or subscriber is left behind.
                    hbConnection.disconnect();
                    unSubscribe(subscriber);
                    emitter.onComplete();
                }
            } else {
                hbConnection.disconnect();
                emitter.onError(new ProvisionException(2));
                emitter.onComplete();
            }
        });
    }

    @Override
    public boolean onFilter(byte[] scanRecord, ScanResult result) {
        // No scan results are accepted while isStartAndCancel returns false.
        if (!isStartAndCancel()) return false;
        ZGHBDevice zghbDevice = ZGHBDevice.newDevice(scanRecord, result);
        // newDevice returns null for records it does not recognise, and these are rejected before
        // any lock is taken.
        if (zghbDevice == null) return false;
        return lockUtils.readLock(() -> {
            if (macAddresses.contains(zghbDevice.getMacAddress())) return false;
            zghbDevice.setStatus(Status.ONLINE);
            // putAndUpdate uses get() to insert the new device when the MAC is absent, and
            // accept() to merge the fresh scan into an existing entry. The returned entry is the
            // one posted.
            ZGHBDevice device = devices.putAndUpdate(zghbDevice.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                @Override
                public ZGHBDevice get() {
                    return zghbDevice;
                }

                @Override
                public void accept(ZGHBDevice baseDevice) {
                    baseDevice.setZGHBDevice(zghbDevice);
                }
            });
            postEvent(device);
            return true;
        });
    }

    @Override
    public void onException(Throwable throwable) {
        Log.i(TAG, Objects.toString(throwable.getMessage()));
    }
}
