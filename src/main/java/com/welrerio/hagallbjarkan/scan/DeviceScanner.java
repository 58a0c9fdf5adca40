/*
 * Runs a Bluetooth LE scan and passes each result on to registered observers. boot clears the
 * shutdown flag and starts a low-latency scan with no filters and no report delay, using one
 * shared callback; shutdown sets the flag and stops that same callback. The callback checks the
 * flag under the scanner's monitor, so results or failures arriving after shutdown are dropped,
 * and results without a scan record are skipped. Observer registration uses the same monitor, so
 * the set cannot change while a notification loop runs.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.BleComponentUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 设备扫描仪
 */
public class DeviceScanner {

    private static final String TAG = DeviceScanner.class.getName();

    /**
     * 是否关闭
     */
    private boolean shutdown;
    /**
     * 扫描观察者集合
     */
    private final Set<ScanObserver> observers = new HashSet<>();

    /**
     * 扫描回调
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        // Locking DeviceScanner.this rather than the anonymous callback makes this share one lock
        // with addEvent, removeEvent, boot and shutdown.
        @Override
        public void onScanResult(int callbackType, ScanResult result) {

            synchronized (DeviceScanner.this) {
                // 如果已经关闭了扫描仪功能，不再通知扫描结果
                if (shutdown)
                    return;

                if (result.getScanRecord() == null)
                    return;

                for (ScanObserver observer : observers) {
                    observer.onScan(result);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {

            // 进行迭代，每一个结果都通知
            for (ScanResult result : results) {
                // Each batch result goes through onScanResult with callback type 0, so it gets the
                // same shutdown and missing-record checks as a single result.
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            synchronized (DeviceScanner.this) {
                if (shutdown)
                    return;

                Log.e(TAG, "errorCode : " + errorCode);

                for (ScanObserver observer : observers) {
                    // The platform error code becomes the exception message, so observers receive
                    // it only as a string.
                    observer.onException(new RuntimeException(String.valueOf(errorCode)));
                }
            }
        }
    };

    /**
     * 构造函数
     */
    public DeviceScanner() {
        this.shutdown = false;
    }

    /**
     * 注册扫描观察者
     *
     * @param observer ScanObserver
     */
    public void addEvent(ScanObserver observer) {

        synchronized (this) {
            this.observers.add(observer);
        }
    }

    /**
     * 移除观察者
     *
     * @param observer ScanObserver
     */
    public void removeEvent(ScanObserver observer) {

        synchronized (this) {
            this.observers.remove(observer);
        }
    }

    /**
     * 开启扫描仪
     *
     * @param context Context
     */
    public void boot(Context context) {

        synchronized (this) {
            // A scanner booted again after shutdown reports again.
            this.shutdown = false;

            // 获取扫描仪
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);

            // 获取不到扫描仪，直接退出
            if (scanner == null)
                return;

            // 开始扫描！！！
            scanner.startScan(null,
                    new ScanSettings.Builder().setReportDelay(0).setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(),
                    mScanCallback);
        }
    }

    /**
     * 关闭扫描仪
     *
     * @param context Context
     */
    public void shutdown(Context context) {
        synchronized (this) {
            this.shutdown = true;

            // 获取扫描仪
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);

            // The flag is already set even when no scanner is available, so any later callbacks
            // are still ignored.
            if (scanner == null)
                return;

            // 停止扫描
            scanner.stopScan(mScanCallback);
        }
    }
}
