/*
 * Receives each scan result and any scan failure as separate calls.
 */
package com.welrerio.hagallbjarkan.scan;

import android.bluetooth.le.ScanResult;

/**
 * 扫描观察者
 */
public interface ScanObserver {

    void onScan(ScanResult result);

    void onException(Throwable throwable);
}
