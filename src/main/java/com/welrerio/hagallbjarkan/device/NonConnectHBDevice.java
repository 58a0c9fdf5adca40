/*
 * Models a device that is seen only through its advertisements and is never connected. Each
 * advertisement is decoded elsewhere into an ADVModel. The constructor or setAdvModel then copies
 * that model's fields onto the device, and the ScanResult goes to BaseDevice, which refreshes the
 * MAC and lastTime. meshAddress comes from the model's getMacAddress, not from the Bluetooth
 * address that BaseDevice keeps.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;

import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;

/**
 * 非连接模式设备类
 */
public class NonConnectHBDevice extends BaseDevice {
    //目标地址
    private int meshAddress;
    //设备型号
    private int productId;
    //设备版本
    private int firmwareId;
    //网络id
    private int networkId;
    //广播包第几条
    private int sn;
    //指令码
    private int opCode;
    //剩余参数直接保存byte[]
    private byte[] params;

    /**
     * Refreshes an existing instance with a newer advertisement. setScanResult runs first, so
     * lastTime and the Bluetooth MAC advance even when the model repeats the old values. Every
     * model field is replaced, including sn and opCode.
     */
    public void setAdvModel(ScanResult result,ADVModel model){
        setScanResult(result);
        this.meshAddress = model.getMacAddress();
        this.productId = model.getProductId();
        this.firmwareId = model.getFirmwareId();
        this.networkId = model.getNetworkId();
        this.sn = model.getSn();
        this.opCode = model.getOpCode();
        this.params = model.getParam();
    }

    /**
     * Does the same copying as setAdvModel; super(result) takes the place of the setScanResult
     * call.
     */
    public NonConnectHBDevice(ScanResult result, ADVModel model) {
        super(result);
        this.meshAddress = model.getMacAddress();
        this.productId = model.getProductId();
        this.firmwareId = model.getFirmwareId();
        this.networkId = model.getNetworkId();
        this.sn = model.getSn();
        this.opCode = model.getOpCode();
        this.params = model.getParam();
    }

    public int getMeshAddress() {
        return meshAddress;
    }

    public void setMeshAddress(int meshAddress) {
        this.meshAddress = meshAddress;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getFirmwareId() {
        return firmwareId;
    }

    public void setFirmwareId(int firmwareId) {
        this.firmwareId = firmwareId;
    }

    public int getNetworkId() {
        return networkId;
    }

    public void setNetworkId(int networkId) {
        this.networkId = networkId;
    }

    public int getSn() {
        return sn;
    }

    public void setSn(int sn) {
        this.sn = sn;
    }

    public int getOpCode() {
        return opCode;
    }

    public void setOpCode(int opCode) {
        this.opCode = opCode;
    }

    /**
     * Holds whatever array the model's getParam returned; this class does not copy it.
     */
    public byte[] getParams() {
        return params;
    }

    public void setParams(byte[] params) {
        this.params = params;
    }
}
