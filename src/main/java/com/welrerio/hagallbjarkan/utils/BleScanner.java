/*
 * Runs a low-latency BLE scan with no filters and forwards each result or failure to the one
 * listener given at construction. Scan components are fetched anew on each start and stop.
 * stopScan detaches the listener, so once stopped an instance delivers nothing further even if
 * started again.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import java.util.List;

public class BleScanner {

    private static boolean isStart = false;

    public BleScanner(Context context, BleScanCallback bleScanCallback) {
        this.context = context;
        this.bleScanCallback = bleScanCallback;
    }

    private Context context;

    /**
     * A report delay of 0 delivers devices one by one through onScanResult; a larger delay makes
     * the platform batch them into onBatchScanResults. Returns true whether or not a scanner was
     * found.
     */
    public boolean startScan(int reportDelayMillis) {
        synchronized (this) {
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner != null) {
                ScanSettings scanSettings = new ScanSettings.Builder()
                        .setReportDelay(reportDelayMillis)
                        .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                        .build();
                scanner.startScan(null, scanSettings, mScanCallback);
            }

        }
        return true;
    }

    public void stopScan() {
        synchronized (this) {
            BluetoothLeScanner scanner = BleComponentUtils.getScanner(context);
            if (scanner != null) {
                scanner.stopScan(mScanCallback);
                // The listener is cleared only when a scanner was found to stop.
                bleScanCallback = null;
            }
        }
    }

    private ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(final int callbackType, final ScanResult result) {
            synchronized (BleScanner.this) {
                // Same lock as stopScan, so the listener cannot be cleared between the check and
                // the call; results that arrive after stopScan are dropped.
                if (bleScanCallback != null) {
                    bleScanCallback.onScanResult(result);
                }
            }
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            // Batches are unpacked so the listener sees single results under the same lock and
            // null check; the callback type passed is 0.
            for (ScanResult result : results) {
                onScanResult(0, result);
            }
        }

        @Override
        public void onScanFailed(final int errorCode) {
            synchronized (BleScanner.this) {
                if (bleScanCallback != null) {
                    bleScanCallback.onScanFailed(errorCode);
                }
            }
        }
    };

    private BleScanCallback bleScanCallback;

    public interface BleScanCallback {
        void onScanResult(ScanResult result);

        void onScanFailed(final int errorCode);
    }
}
