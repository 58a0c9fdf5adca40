/*
 * Looks up the BLE scanner and advertiser through the system BluetoothManager's adapter. Each
 * returns null when the service or adapter is missing or the API level is below 21. BleScanner and
 * AdvertiseUtils fetch their components here on each use.
 */
package com.welrerio.hagallbjarkan.utils;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.os.Build;

public class BleComponentUtils {


    public static BluetoothLeScanner getScanner(Context context) {
        synchronized (BleComponentUtils.class) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return adapter.getBluetoothLeScanner();
            } else {
                return null;
            }
        }
    }

    /**
     * Returns null when the context provides no Bluetooth service; otherwise the manager's adapter
     * is returned as is, null included.
     */
    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager bluetoothManager
                = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return null;
        }
        return bluetoothManager.getAdapter();
    }

    public static BluetoothLeAdvertiser getAdvertiser(Context context) {
        synchronized (BleComponentUtils.class) {
            BluetoothAdapter adapter = getBluetoothAdapter(context);
            if (adapter == null) {
                return null;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                synchronized (BleComponentUtils.class) {
                    // The platform result is passed on unchanged, so callers such as
                    // AdvertiseUtils must treat null as no advertiser.
                    return adapter.getBluetoothLeAdvertiser();
                }
            } else {
                return null;
            }
        }
    }

}
