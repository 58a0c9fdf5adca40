/*
 * Discovers and provisions devices that work without a GATT connection, using only BLE
 * advertisements. onFilter receives every scan record. While any provision is pending, it decodes
 * only against the pending target network ids and hands matches to notifyFuture. Otherwise it
 * decodes against the default network id, caches the device by its advertised address and posts it
 * to listeners. provisionDevice broadcasts a reassignment packet, then waits on a future until
 * onFilter sees the matching advertisement or 25 seconds pass. The instance lock guards the MAC
 * filter set, the future map and the scan path.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.ProvisionHandler;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.handler.zghb.ProvisionException;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.core.Observable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 没有连接操作的handler
 */
public class ZGNonConnectHBProvisionHandler extends ProvisionHandler {

    private static final String TAG = ZGNonConnectHBProvisionHandler.class.getName();

    /**
     * Default network id that devices advertise before provisioning; provisionDevice passes a
     * device on any other network through untouched.
     */
    private static final int NETWORK_ID = 0x323447;
    private static final List<Integer> NETWORK_IDS = Collections.singletonList(NETWORK_ID);
    private final TimeCapsuleUtils<Integer, NonConnectHBDevice> devices = new TimeCapsuleUtils<>(0);
    /**
     * Hands out byte sequence numbers per target network id for outgoing packets.
     */
    private final SequenceUtils<Integer> sequenceUtils = new SequenceUtils<>();
    /**
     * Pending provisions keyed by device MAC address; a second request for the same MAC replaces
     * the earlier entry in the map.
     */
    private final Map<String, ProvisionFuture> provisionFutureMap = new ConcurrentHashMap<>();

    /**
     * MAC addresses whose default-network broadcasts are ignored during discovery.
     */
    private final Set<String> macAddresses = new HashSet<>();


    public ZGNonConnectHBProvisionHandler(List<String> macList) {
        this.macAddresses.addAll(macList);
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
        // Only the discovery cache is cleared; pending provision futures stay registered until
        // their own request finishes.
        synchronized (this) {
            devices.clear();
            Log.i(TAG, toString() + " shutdown. ");
        }
    }

    @Override
    public void onException(Throwable t) {

    }

    public void updateMacList(List<String> macList) {
        synchronized (this) {
            // A snapshot is compared so the add and remove callbacks can change the live set while
            // the comparison runs.
            List<String> oldMac = new ArrayList<>(macAddresses.size());
            oldMac.addAll(macAddresses);
            CompareUtils.compareList(oldMac, macList).filter((t, s) -> t.equals(s))
                    .newList(macAddresses::add)
                    .remove(macAddresses::remove)
                    .execute();
        }
    }

    public void addMacAddress(String macAddress) {
        synchronized (this) {
            macAddresses.add(macAddress);
        }
    }

    public void removeMacAddress(String macAddress) {
        synchronized (this) {
            macAddresses.remove(macAddress);
        }
    }


    private void addFuture(ProvisionFuture future) {
        synchronized (this) {
            if (future != null)
                provisionFutureMap.put(future.device.getMacAddress(), future);
        }

    }

    /**
     * Removal is by MAC and skips null, which covers provisionDevice's finally block when setup
     * failed before the future was created.
     */
    private void removeFuture(ProvisionFuture future) {
        synchronized (this) {
            if (future != null)
                provisionFutureMap.remove(future.device.getMacAddress());
        }
    }

    private void notifyFuture(ScanResult scanResult, ADVModel advModel) {
        // Matches only when both the scanned Bluetooth address and the advertised address equal
        // those of the pending device.
        ProvisionFuture future = provisionFutureMap.get(scanResult.getDevice().getAddress());
        if (future == null) return;
        if (future.device.getMeshAddress() != advModel.getMacAddress()) return;
        Log.i(TAG, " advModel " + advModel.toString());
        future.device.setAdvModel(scanResult, advModel);
        // Completes the waiting provisionDevice call with the refreshed device, then drops the map
        // entry.
        future.future.setValue(future.device);
        removeFuture(future);
    }

    /**
     * Collects the distinct target network ids of pending provisions by a linear scan; for
     * example, futures for 0x01, 0x01 and 0x02 give [0x01, 0x02].
     */
    private List<Integer> obtainNetworkIds() {
        Set<Map.Entry<String, ProvisionFuture>> set = provisionFutureMap.entrySet();
        List<Integer> result = new ArrayList<>();
        for (Map.Entry<String, ProvisionFuture> entry : set) {
            boolean isExist = false;
            for (Integer id : result) {
                if (id == entry.getValue().networkId) {
                    isExist = true;
                    break;
                }
            }
            if (!isExist) result.add(entry.getValue().networkId);
        }
        return result;
    }

    public Observable<NonConnectHBDevice> provisionDevice(Context context, int networkId, NonConnectHBDevice device) {
        return RxJavaUtils.create(emitter -> {
            if (handlerStatus == BaseHandler.HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown..."));
                emitter.onComplete();
                return;
            }
            // No provisioning is needed when the device is not on the default network or is
            // already on the requested one; for example, a device on 0x323447 asked to join
            // 0x323447 is emitted as is.
            if (device.getNetworkId() != NETWORK_ID || networkId == device.getNetworkId()) {
                emitter.onNext(device);
                emitter.onComplete();
                return;
            }
            ProvisionFuture future = null;
            try {
                Byte sn = sequenceUtils.nextByteSeq(networkId);
                future = new ProvisionFuture(networkId, device, new ResultFuture<>());
                // Registered before advertising so a reply cannot arrive ahead of its future.
                addFuture(future);
                ADVModel advModel = new ADVModel();
                advModel.setSn(sn);
                advModel.setNetworkId(NETWORK_ID);
                advModel.setMacAddress(device.getMeshAddress());
                advModel.setFirmwareId(device.getFirmwareId());
                advModel.setProductId(device.getProductId());
                advModel.setOpCode((byte) 0x0A);
                // Target network id packed as three big-endian bytes; for example, 0x123456 gives
                // {0x12, 0x34, 0x56}, and any bits above 24 are dropped.
                advModel.setParam(new byte[]{(byte) ((0xff0000 & networkId) >> 16), (byte) ((0xff00 & networkId) >> 8), (byte) (0xff & networkId)});
                advModel.setCrc(new byte[]{0x00, 0x00});
                AdvertiseUtils.advertiseData(context, AdvertiseUtils.createAdvertiseData(ProtocolAnalyser.encoderAdvModel(advModel)));
                // Waits up to 25000 ms for onFilter to see the device advertising again; a timeout
                // or any other failure ends in ProvisionException(4).
                final NonConnectHBDevice cache = future.future.getValue(25 * 1000);
                emitter.onNext(cache);
            } catch (Throwable t) {
                Log.i(TAG, Objects.toString(t.getMessage()));
                emitter.onError(new ProvisionException(4));
            } finally {
                // Runs on success too, so the map entry never outlives the request.
                removeFuture(future);
                emitter.onComplete();
            }
        });
    }

    @Override
    public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
        synchronized (this) {
            // While any provision is pending, only those network ids are decoded and the discovery
            // branch is skipped, so discovery pauses until the map empties.
            List<Integer> networkIds = obtainNetworkIds();
            if (networkIds.size() > 0) {
                ADVModel advModel = ProtocolAnalyser.decoderAdvModel(scanRecord, networkIds);
                if (advModel == null) return false;
                notifyFuture(scanResult, advModel);
            } else {
                ADVModel advModel = ProtocolAnalyser.decoderAdvModel(scanRecord, NETWORK_IDS);
                if (advModel == null) return false;
                // Listed MAC addresses are rejected before the cache is touched.
                if (macAddresses.contains(scanResult.getDevice().getAddress())) return false;
                // Creates a device the first time this advertised address is seen, otherwise
                // refreshes the cached one with the new scan data; both paths mark it ONLINE.
                NonConnectHBDevice cache = devices.putAndUpdate(advModel.getMacAddress(), new CapsuleConsumer<NonConnectHBDevice>() {
                    @Override
                    public NonConnectHBDevice get() {
                        NonConnectHBDevice device = new NonConnectHBDevice(scanResult, advModel);
                        device.setStatus(Status.ONLINE);
                        return device;
                    }

                    @Override
                    public void accept(NonConnectHBDevice device) {
                        device.setStatus(Status.ONLINE);
                        device.setAdvModel(scanResult, advModel);
                    }
                });

                Log.i(TAG, " broadcast device " + cache.toString());
                // Discovery events are posted only while isStartAndCancel holds, but subscribers
                // get every accepted broadcast with its opcode and params.
                if (isStartAndCancel())
                    postEvent(cache);
                postSubscriber(cache.getOpCode(), cache.getParams(), cache);
            }
            return true;
        }
    }

    /**
     * Pairs a pending request's target network id and device with the future that onFilter
     * completes.
     */
    private static class ProvisionFuture {
        private final int networkId;
        private final NonConnectHBDevice device;
        private final ResultFuture<NonConnectHBDevice> future;

        public ProvisionFuture(int networkId, NonConnectHBDevice device, ResultFuture<NonConnectHBDevice> future) {
            this.networkId = networkId;
            this.device = device;
            this.future = future;
        }
    }
}
