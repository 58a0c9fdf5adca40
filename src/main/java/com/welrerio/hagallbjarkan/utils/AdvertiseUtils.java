/*
 * Builds BLE advertisement payloads that carry byte values as service UUIDs, and broadcasts them
 * from one lazily started background thread. advertiseData replaces any payload still waiting with
 * the new one. The worker takes it with poll, starts advertising, waits for the start callback,
 * keeps the broadcast up until newer data arrives or about 5150 ms pass, then stops it before
 * taking the next. The class monitor guards the queue and carries the wake-ups between add, poll
 * and zeroLock.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertiseUtils {

    private static final String TAG = AdvertiseUtils.class.getCanonicalName();
    /**
     * Tail of the Bluetooth Base UUID; a value's hex digits fill the first group in front of it.
     */
    private static final String BASE_UUID_SUFFIX = "-0000-1000-8000-00805f9b34fb";

    /**
     * 设置
     */
    private static final AdvertiseSettings ADVERTISE_SETTINGS;

    static {
        // Shared by every advertisement the worker starts: fastest advertising interval,
        // connectable, highest transmit power.
        ADVERTISE_SETTINGS = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .build();
    }


    /**
     * Holds at most one payload, because add discards the unsent one first.
     */
    private static final Queue<AdvertiseData> queues = new LinkedBlockingQueue<>();


    /**
     * 创建 AdvertiseData
     *
     * @param values 广播数据
     * @return AdvertiseData;
     */
    public static AdvertiseData createAdvertiseData(byte[][] values) {
        // Below API 21 there is no BLE advertising, so null is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            for (int i = 0; i < values.length; i++) {
                byte[] value = values[i];
                String hexStr = ConvertUtil.byte2HexStr(value, value.length);
                // For example, {0x12, 0x34, 0x56, 0x78} gives
                // "12345678-0000-1000-8000-00805f9b34fb".
                builder.addServiceUuid(ParcelUuid.fromString(hexStr + BASE_UUID_SUFFIX));
            }
            return builder.build();
        } else {
            return null;
        }
    }

    public static AdvertiseData createAdvertiseData03(byte[][] values) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AdvertiseData.Builder builder = new AdvertiseData.Builder();
            for (int i = 0; i < values.length; i++) {
                byte[] value = values[i];
                String hexStr = ConvertUtil.byte2HexStr(value, value.length);
                // The prefix lets two-byte values form 16-bit UUIDs: {0x12, 0x34} gives
                // "00001234-0000-1000-8000-00805f9b34fb".
                builder.addServiceUuid(ParcelUuid.fromString("0000" + hexStr + BASE_UUID_SUFFIX));
            }
            return builder.build();
        } else {
            return null;
        }
    }


    private static synchronized void add(AdvertiseData advertiseData) {
        if (queues.size() == 1) {
            queues.poll();
        }
        queues.add(advertiseData);
        // Wakes the worker, whether it is blocked in poll or in a zeroLock wait.
        AdvertiseUtils.class.notify();
    }

    /**
     * Blocks while the queue is empty; if that wait is interrupted, null is returned.
     */
    public static synchronized AdvertiseData poll() {
        AdvertiseData advertiseData = queues.poll();
        if (advertiseData == null) {
            try {
                AdvertiseUtils.class.wait();
                advertiseData = queues.poll();
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return advertiseData;
    }

    /**
     * The single worker thread, which loops without end once started.
     */
    private static Thread thread;

    // 队列为空时最多等待 millis 毫秒，有新数据加入时会被提前唤醒
    public static synchronized void zeroLock(int millis) {
        if (queues.size() == 0) {
            try {
                AdvertiseUtils.class.wait(millis);
            } catch (InterruptedException e) {
                Log.e(TAG, e.getMessage());
            }
        }
    }


    /**
     * 执行电灯广播
     *
     * @param context       上下文
     * @param advertiseData 广播数据
     */
    public static void advertiseData(Context context, AdvertiseData advertiseData) {
        add(advertiseData);
        // Double-checked so that concurrent first calls start one worker; if no advertiser is
        // found, the payload stays queued and a later call retries.
        if (thread == null) {
            synchronized (AdvertiseData.class) {
                if (thread == null) {
                    BluetoothLeAdvertiser advertiser = BleComponentUtils.getAdvertiser(context);
                    if (advertiser == null) {
                        throw new NullPointerException("advertiser is null.");
                    } else {
                        thread = new Thread(() -> {
                            while (true) {
                                AdvertiseData data = poll();
                                // Set by whichever start callback fires first; getValue waits for
                                // it without a time limit.
                                ResultFuture<Boolean> future = new ResultFuture<>();
                                Log.i(TAG, "advertising data " + data.toString());
                                AdvertiseCallback callback = new AdvertiseCallback() {
                                    @Override
                                    public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                                        future.setValue(true);
                                    }

                                    @Override
                                    public void onStartFailure(int errorCode) {
                                        future.setValue(false);
                                    }
                                };
                                Log.e(TAG, "start advertising.");
                                advertiser.startAdvertising(ADVERTISE_SETTINGS, data, callback);
                                try {
                                    // A failed start skips the waits and goes straight to stopping
                                    // and the next payload.
                                    if (future.getValue()) {
                                        Log.e(TAG, "start lock.");
                                        // If newer data arrives within 150 ms, the first wait ends
                                        // and the second returns at once, so the broadcast is cut
                                        // short; with no new data it lasts about 5150 ms.
                                        zeroLock(150);
                                        zeroLock(5000);
                                    }
                                } catch (Throwable throwable) {
                                    Log.e(TAG, throwable.getMessage());
                                } finally {
                                    Log.e(TAG, "stop advertising.");
                                    // Runs on every path, so each started broadcast is stopped
                                    // before the next poll.
                                    advertiser.stopAdvertising(callback);
                                }
                            }
                        });
                        thread.start();
                    }
                }
            }
        }
    }
}
