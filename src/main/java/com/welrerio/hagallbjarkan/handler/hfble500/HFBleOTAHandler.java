/*
 * Handler whose filter rejects every advertisement, so it never claims a scan result.
 */
package com.welrerio.hagallbjarkan.handler.hfble500;

import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.handler.BaseHandler;

public class HFBleOTAHandler extends BaseHandler {

    @Override
    public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
        return false;
    }

    public void ota() {

    }
}
