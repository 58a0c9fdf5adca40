/*
 * Tracks devices that communicate only through BLE advertisements. onFilter decodes each scan
 * record for the configured network ids and keeps only addresses on the MAC list. It stores or
 * updates each such device by MAC, marks it online, then posts it as an event and to opcode
 * subscribers. deviceStatus reports devices offline once nothing has refreshed them for 10
 * seconds, and write sends commands by advertising an encoded ADVModel. MAC list, pause and
 * shutdown changes take the write lock, while filtering takes the read lock.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 这里存储了设备的状态，
 * 还加入了超时离线机制
 */

public class ZGNonConnectHBHandler extends BaseHandler {
    private final static String TAG = ZGNonConnectHBHandler.class.getName();

    private final Context context;
    private final List<Integer> networkIds;
    /**
     * Keyed by the scanned MAC string, the same key removeMacAddress and updateMacList remove by;
     * entries count as idle after 10000 ms.
     */
    private final TimeCapsuleUtils<String, NonConnectHBDevice> devices;
    private final SequenceUtils<Integer> sequenceUtils;
    /**
     * Whitelist; advertisements from any other address are dropped in onFilter even when they
     * decode.
     */
    private final Set<String> macAddresses = new HashSet<>();
    private final LockUtils lockUtils = new LockUtils();
    /**
     * Set by pause and cleared by start; while it is set, onFilter rejects everything before
     * decoding.
     */
    private boolean isPause = false;

    public ZGNonConnectHBHandler(Context context, List<Integer> networkIds, List<String> macAddresses) {
        devices = new TimeCapsuleUtils<>(10000);
        this.sequenceUtils = new SequenceUtils<>();
        this.context = context;
        this.networkIds = networkIds;
        if (macAddresses != null)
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
        // Every stored device, idle or not, is reported offline before the store and sequence
        // state are emptied.
        lockUtils.writeLock(() -> {
            devices.forEachAll((k, v) -> {
                v.getObj().setStatus(Status.OFFLINE);
                postEvent(v.getObj());
            });
            devices.clear();
            sequenceUtils.clear();
            Log.i(TAG, toString() + " shutdown. ");
        });
    }

    /**
     * 更新设置的mac列表，例如用户在页面中取消选中了MAC。
     * 新增的mac被加入，不再存在的mac及其设备被移除。
     *
     * @param macAddresses 新的mac列表
     */
    public void updateMacList(List<String> macAddresses) {
        lockUtils.writeLock(() -> {
            // A copy is compared so the add and remove callbacks below can change the live set
            // without disturbing the comparison.
            List<String> oldMac = new ArrayList<>(this.macAddresses.size());
            oldMac.addAll(this.macAddresses);
            CompareUtils
                    .compareList(oldMac, macAddresses)
                    .filter(Object::equals)
                    .newList(this.macAddresses::add)
                    .remove(it -> {
                        this.macAddresses.remove(it);
                        // Dropping the stored device as well keeps the store limited to
                        // whitelisted addresses.
                        devices.remove(it);
                    }).execute();
        });
    }

    /**
     * @param macAddress 添加一个新的mac
     */
    public void addMacAddress(String macAddress) {
        lockUtils.writeLock(() -> this.macAddresses.add(macAddress));
    }

    /**
     * @param macAddress 移除一个mac
     */
    public void removeMacAddress(String macAddress) {
        lockUtils.writeLock(() -> {
            this.macAddresses.remove(macAddress);
            devices.remove(macAddress);
        });
    }

    /**
     * 每隔15秒来检查当前设备的状态，
     * 10秒内未收到当前设备的广播，则表示设备离线！
     */
    @PeriodCheck(milliseconds = 15000)
    public void deviceStatus() {
        // Only devices idle for at least 10000 ms are visited, and none are removed, so a device
        // last seen at 0 is reported offline by a check at 15000 and again by one at 30000 unless
        // an advertisement refreshes it.
        devices.forEach((k, capsule) -> {
            capsule.getObj().setStatus(Status.OFFLINE);
            postEvent(capsule.getObj());
        });
    }

    @Override
    public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
        if (isPause) return false;
        // Decoding happens before the lock is taken; a record that does not decode to a model is
        // left unclaimed.
        ADVModel advModel = ProtocolAnalyser.decoderAdvModel(scanRecord, networkIds);
        if (advModel == null) return false;
        // The read lock lets filtering run alongside other reads while excluding MAC list changes,
        // pause and shutdown.
        return lockUtils.readLock(() -> {
            if (!macAddresses.contains(scanResult.getDevice().getAddress()))
                return false;
            Log.i(TAG, " advModel " + advModel.toString());
            // A first sighting builds the device from this scan and marks it online; later ones
            // renew its time, mark it online again and replace its advertisement data, which
            // revives a device that deviceStatus reported offline.
            NonConnectHBDevice device = devices.putAndUpdate(scanResult.getDevice().getAddress(), new CapsuleConsumer<NonConnectHBDevice>() {
                @Override
                public NonConnectHBDevice get() {
                    NonConnectHBDevice device = new NonConnectHBDevice(scanResult, advModel);
                    device.setStatus(Status.ONLINE);
                    return device;
                }

                @Override
                public void accept(NonConnectHBDevice nonConnectHBDevice) {
                    nonConnectHBDevice.setStatus(Status.ONLINE);
                    nonConnectHBDevice.setAdvModel(scanResult, advModel);
                }
            });
            Log.i(TAG, " new device " + device.toString() + " mac " + device.getMacAddress());
            // Every accepted advertisement is posted, not only changes, and its opcode and params
            // also go to subscribers of that opcode.
            postEvent(device);
            postSubscriber(device.getOpCode(), device.getParams(), device);
            return true;
        });
    }

    public void pause() {
        lockUtils.writeLock(() -> isPause = true);
    }

    public void start() {
        lockUtils.writeLock(() -> isPause = false);
    }

    public void write(int networkId, String macAddress, int deviceMac, byte opCode, byte[] params) {
        if (HandlerStatus.SHUTDOWN == handlerStatus)
            return;
        // The sequence value for this networkId is drawn before the target is resolved.
        Byte sq = sequenceUtils.nextByteSeq(networkId);
        AdvertiseData advertiseData;
        // With the top bit of deviceMac set, the command targets a group and uses fixed firmware
        // and product ids; for example, 0x80000001 takes this branch and 0x00000001 does not.
        if ((deviceMac & 0x80000000) == 0x80000000) {// 分组的控制
            ADVModel advModel = new ADVModel();
            advModel.setSn(sq);
            advModel.setNetworkId(networkId);
            advModel.setMacAddress(deviceMac);
            advModel.setFirmwareId(0x0f);
            advModel.setProductId(0x0FFF);
            advModel.setOpCode(opCode);
            advModel.setParam(params);
            advModel.setCrc(new byte[]{0x00, 0x00});
            advertiseData = AdvertiseUtils.createAdvertiseData(ProtocolAnalyser.encoderAdvModel(advModel));
        } else {
            // A direct command needs a device already stored by onFilter under this MAC, to copy
            // its firmware and product ids; otherwise nothing is sent.
            NonConnectHBDevice device = devices.fetch(macAddress);
            if (device == null)
                return;
            ADVModel advModel = new ADVModel();
            advModel.setSn(sq);
            advModel.setNetworkId(networkId);
            advModel.setMacAddress(deviceMac);
            advModel.setFirmwareId(device.getFirmwareId());
            advModel.setProductId(device.getProductId());
            advModel.setOpCode(opCode);
            advModel.setParam(params);
            advModel.setCrc(new byte[]{0x00, 0x00});
            advertiseData = AdvertiseUtils.createAdvertiseData(ProtocolAnalyser.encoderAdvModel(advModel));
        }
        // Both branches end by advertising the encoded model through the given context.
        AdvertiseUtils.advertiseData(context, advertiseData);
    }
}
