/*
 * Builds devices from raw advertisement bytes. newDevice walks the length-type-value structures of
 * the scan record and creates a device only when a manufacturer structure of length 30 carries one
 * of the two accepted company ids. The fields are decoded at fixed offsets, and the layout after
 * the LED version depends on bleVersion. A complete-name structure found anywhere in the record
 * replaces the name from BluetoothDevice. setZGHBDevice copies a freshly parsed device onto an
 * existing one so that a single instance can be kept up to date.
 */
package com.welrerio.hagallbjarkan.device;

import android.bluetooth.le.ScanResult;
import android.util.Log;

import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import java.util.Arrays;
import java.util.Objects;

public class ZGHBDevice extends BaseDevice {

    private static final String TAG = ZGHBDevice.class.getName();

    // 设备名称
    private String deviceName;
    // 状态
    private int sta;
    // 生产厂商编号
    private int manufacturer;
    // 蓝牙版本
    private int bleVersion;
    //产品编号
    private int productId;
    // 固件版本号
    private int firmwareVer;
    // 灯珠版本号
    private int ledVersion;
    // 校验key标志
    private int checkKeyFlag;
    // 固件更新标志
    private int firmwareFlag;
    // 状态
    private byte[] state;
    // RFU
    private byte[] rfu;

    /**
     * setScanResult runs before setMacAddress so that the advertised MAC replaces the address
     * taken from the scan result. The state and rfu arrays are shared with the source device, not
     * copied.
     */
    public void setZGHBDevice(ZGHBDevice device) {
        setScanResult(device.getResult());
        setMacAddress(device.getMacAddress());
        setStatus(device.isStatus());
        this.deviceName = device.getDeviceName();
        this.sta = device.getSta();
        this.manufacturer = device.getManufacturer();
        this.bleVersion = device.getBleVersion();
        this.productId = device.getProductId();
        this.firmwareVer = device.getFirmwareVer();
        this.ledVersion = device.getLedVersion();
        this.checkKeyFlag = device.getCheckKeyFlag();
        this.firmwareFlag = device.getFirmwareFlag();
        this.state = device.getState();
        this.rfu = device.getRfu();
    }

    /**
     * Leaves every parsed field at zero or null. newDevice fills them in through the setters.
     */
    public ZGHBDevice(ScanResult result) {
        super(result);
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public int getSta() {
        return sta;
    }

    public void setSta(int sta) {
        this.sta = sta;
    }

    public int getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(int manufacturer) {
        this.manufacturer = manufacturer;
    }

    public int getBleVersion() {
        return bleVersion;
    }

    public void setBleVersion(int bleVersion) {
        this.bleVersion = bleVersion;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public int getFirmwareVer() {
        return firmwareVer;
    }

    public void setFirmwareVer(int firmwareVer) {
        this.firmwareVer = firmwareVer;
    }

    public int getLedVersion() {
        return ledVersion;
    }

    public void setLedVersion(int ledVersion) {
        this.ledVersion = ledVersion;
    }

    public int getCheckKeyFlag() {
        return checkKeyFlag;
    }

    public void setCheckKeyFlag(int checkKeyFlag) {
        this.checkKeyFlag = checkKeyFlag;
    }

    public int getFirmwareFlag() {
        return firmwareFlag;
    }

    public void setFirmwareFlag(int firmwareFlag) {
        this.firmwareFlag = firmwareFlag;
    }

    public byte[] getState() {
        return state;
    }

    public void setState(byte[] state) {
        this.state = state;
    }

    public byte[] getRfu() {
        return rfu;
    }

    public void setRfu(byte[] rfu) {
        this.rfu = rfu;
    }

    /**
     * Leaves out state, checkKeyFlag, firmwareFlag and the inherited fields.
     */
    @Override
    public String toString() {
        return "ZGHBDevice{" +
                "deviceName='" + deviceName + '\'' +
                ", sta=" + sta +
                ", manufacturer=" + manufacturer +
                ", bleVersion=" + bleVersion +
                ", productId=" + productId +
                ", firmwareVer=" + firmwareVer +
                ", ledVersion=" + ledVersion +
                ", rfu=" + Arrays.toString(rfu) +
                '}';
    }

    /**
     * 解析扫描结果
     *
     * @param scanRecord 广播数据
     * @param scanResult 扫描结果
     */
    public static ZGHBDevice newDevice(byte[] scanRecord, ScanResult scanResult) {

        // Records shorter than 32 bytes are rejected before any parsing, so short records never
        // reach the fixed offsets below.
        if (scanRecord == null || scanRecord.length < 32) {
            return null;
        }

        ZGHBDevice zghbDevice = null;
        // Kept outside the loop because the name structure may come before or after the
        // manufacturer structure. It is applied only after the whole record has been walked.
        String deviceName = null;

        try {
            // b always points at a length byte.
            int b = 0;
            while (b < scanRecord.length) {
                // 见蓝牙广播数据格式
                // 报文长度
                int length = (scanRecord[b] & 0xFF);
                // The length counts the type byte and the payload but not itself, so end is the
                // index of the structure's last byte. For example, with b=3 and length=30 the
                // structure covers 4..33.
                int end = b + length;
                // 在本段内查找可识别的AD TYPE
                int offset = b;
                // Reads the type byte that follows the length byte; an unrecognised type skips the
                // whole structure, so payload bytes are never read as a type. Reads past the array
                // throw and leave through the catch block below.
                while (offset < end) {
                    // AD TYPE
                    int type = (scanRecord[offset + 1] & 0xFF);
                    // The flags are read but not stored.
                    if (type == 0x01) {
                        // AD TYPE == 01时,标志位
                        byte flags = scanRecord[offset + 2];
                        break;
                    } else if (type == 0xff && length == 30) {
                        // 厂商自定义格式
                        // CompanyID 23123 -> 0x5A53
                        int companyId = (scanRecord[offset + 3] & 0xFF) << 8 | (scanRecord[offset + 4] & 0xFF);

                        // 23123 or 23124 gives a device. Any other id leaves zghbDevice as it was,
                        // but the break still ends this structure.
                        if (companyId == 23123 || companyId == 23124) {
                            zghbDevice = new ZGHBDevice(scanResult);
                            zghbDevice.setDeviceName(scanResult.getDevice().getName());
                            // Bytes offset+2..offset+30 are the 29 payload bytes after the type
                            // byte. sta is the first of them, and offset+3/offset+4 hold the
                            // company id with the high byte first.
                            zghbDevice.setSta(scanRecord[offset + 2] & 0xFF);
                            zghbDevice.setManufacturer(companyId);
                            zghbDevice.setBleVersion(scanRecord[offset + 5] & 0xFF);
                            // Six bytes at offset+6..offset+11 become the MAC. This replaces the
                            // Bluetooth address that the constructor set.
                            zghbDevice.setMacAddress(ConvertUtil.byte2HexStr(new byte[]{
                                    scanRecord[offset + 6],
                                    scanRecord[offset + 7],
                                    scanRecord[offset + 8],
                                    scanRecord[offset + 9],
                                    scanRecord[offset + 10],
                                    scanRecord[offset + 11],
                            }, 6));
                            // Big-endian as well: the bytes 0x01, 0x02 give 258.
                            zghbDevice.setProductId((scanRecord[offset + 12] & 0xFF) << 8 | (scanRecord[offset + 13] & 0xFF));
                            zghbDevice.setFirmwareVer(scanRecord[offset + 14] & 0xFF);
                            zghbDevice.setLedVersion(scanRecord[offset + 15] & 0xFF);
                            // From bleVersion 5 the layout is check key (16), firmware flag (17),
                            // state (18..28) and rfu (29..30). With length 30 the state array is
                            // 30-19 = 11 bytes, which ends just before rfu.
                            if (zghbDevice.getBleVersion() >= 5) {
                                byte checkKey = scanRecord[offset + 16];
                                byte firmwareFlag = scanRecord[offset + 17];
                                // The byte widens with sign, so a flag byte of 0x80 or above is
                                // stored as a negative int.
                                zghbDevice.setCheckKeyFlag(checkKey);
                                zghbDevice.setFirmwareFlag(firmwareFlag);
                                byte[] state = new byte[length - 19];
                                System.arraycopy(scanRecord, offset + 18, state, 0, length - 19);
                                zghbDevice.setState(state);

                                byte[] rfu = new byte[2];
                                rfu[0] = scanRecord[offset + 29];
                                rfu[1] = scanRecord[offset + 30];
                                zghbDevice.setRfu(rfu);
                            } else {
                                // Older versions keep everything after the LED version as rfu:
                                // 30-15 = 15 bytes, offset+16..offset+30.
                                byte[] rfu = new byte[length - 15];
                                System.arraycopy(scanRecord, offset + 16, rfu, 0, length - 15);
                                zghbDevice.setRfu(rfu);
                            }
                        }
                        break;
                    } else if (type == 0x09) {
                        // 完整设备名称
                        deviceName = new String(scanRecord, offset + 2, length - 1);
                        break;
                    }
                    // Any other type ends this structure, so the inner while never runs more than
                    // once per structure.
                    break;
                }

                // next
                b = end + 1;
            }

            // The advertised name replaces the name from BluetoothDevice only when a matching
            // manufacturer structure was also found.
            if (deviceName != null && zghbDevice != null) {
                zghbDevice.setDeviceName(deviceName);
            }

            // Null when no structure carried an accepted company id.
            return zghbDevice;
        } catch (Exception e) {
            Log.e(TAG, Objects.requireNonNull(e.getMessage()));
        }
        // Reached after a caught exception, such as a structure whose length runs past the array,
        // so the caller sees null just as for an unrecognised record.
        return null;
    }
}
