/*
 * Keeps what every scanned device shares: the latest ScanResult, the MAC address, the time of the
 * last update and a connection Status that starts as DISCONNECT. Subclasses call setScanResult on
 * each new advertisement, so lastTime marks the latest sighting.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

import androidx.lifecycle.LifecycleObserver;

public abstract class BaseDevice implements LifecycleObserver {

    /**
     * Also runs from the constructor, so result must not be null. It overwrites any MAC set
     * earlier through setMacAddress with the Bluetooth device address.
     */
    public void setScanResult(ScanResult result) {
        this.result = result;
        this.macAddress = result.getDevice().getAddress();
        this.lastTime = System.currentTimeMillis();
    }

    // 设备状态
    protected Status status = Status.DISCONNECT;

    // mac地址
    private String macAddress;
    // 扫描结果
    private ScanResult result;
    // 最后更新时间
    private long lastTime;

    public BaseDevice(ScanResult result) {
        setScanResult(result);
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public ScanResult getResult() {
        return result;
    }

    public Status isStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getLastTime() {
        return lastTime;
    }

    @Override
    public String toString() {
        return "BaseDevice{" +
                "status=" + status +
                ", macAddress='" + macAddress + '\'' +
                '}';
    }
}
