/*
 * Filters Bluetooth scan results down to an allowed set of MAC addresses and tracks each matching
 * device in a ten-second time capsule, posting status events as devices come, connect and go.
 * Commands go through request and write, which reuse or open a GATT connection held in a four-slot
 * LRU cache and stamp each frame with a per-MAC sequence number. startOTA closes the cached
 * connections and drives a three-step firmware upload over a separate, uncached link, reporting
 * results on the main thread. Most state changes and every command run inside lockUtils' write
 * lock (onFilter uses writeTryLock), so they serialize with MAC-list edits, pause and shutdown.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.core.LRUCache;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.gatt.impl.HBConnectionImpl;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.handler.CapsuleConsumer;
import com.welrerio.hagallbjarkan.handler.Subscriber;
import com.welrerio.hagallbjarkan.handler.TimeCapsuleUtils;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ByteUtil;
import com.welrerio.hagallbjarkan.utils.CompareUtils;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;
import com.welrerio.hagallbjarkan.utils.CrcUtils;
import com.welrerio.hagallbjarkan.utils.LockUtils;
import com.welrerio.hagallbjarkan.utils.ResultFuture;
import com.welrerio.hagallbjarkan.utils.RxJavaObserver;
import com.welrerio.hagallbjarkan.utils.RxJavaUtils;
import com.welrerio.hagallbjarkan.utils.SequenceUtils;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableEmitter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public class ZGHBDeviceHandler extends BaseHandler {

    private static final String TAG = ZGHBDeviceHandler.class.getName();

    // 十秒钟有效
    private final TimeCapsuleUtils<String, ZGHBDevice> devices = new TimeCapsuleUtils<>(10_000);

    /**
     * Allow-list checked by onFilter; scan results for any other MAC are rejected.
     */
    private final Set<String> macAddresses = new HashSet<>();

    // 连接缓存
    private final LRUCache<String, HBConnection> lruCache;

    // 缓存的池子容量
    private static final int CACHE_SIZE = 4;

    /**
     * Per-MAC sequence counters fed to every command frame; a MAC's counter is dropped when its
     * connection is evicted, and all are cleared on shutdown.
     */
    private final SequenceUtils<String> sequenceUtils = new SequenceUtils<>();

    /**
     * The one lock shared by scanning, commands, OTA and state control; a long wait inside it,
     * such as a connect or an OTA upload, holds off everything else.
     */
    private final LockUtils lockUtils = new LockUtils();

    private final Context context;

    /**
     * Set by pause and cleared by start, both under the lock, but read by onFilter and the command
     * paths through isPause.
     */
    private boolean isPause = false;

    /**
     * Bound to the main looper so every OTA callback reaches the caller on the main thread.
     */
    private final Handler mHandler;

    /**
     * Raised for the duration of startOTA and lowered by onFailed and onComplete.
     */
    private boolean isOTA = false;

    public ZGHBDeviceHandler(List<String> macAddresses, Context context) {
        // Copied into a set, so duplicate MACs in the list collapse to one entry.
        this.macAddresses.addAll(macAddresses);
        this.lruCache = new LRUCache<>(CACHE_SIZE);
        mHandler = new Handler(Looper.getMainLooper());
        this.context = context;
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
        // Disconnects every cached connection, marks each tracked device OFFLINE and posts it
        // before clearing the device and sequence state; the MAC allow-list is kept.
        writeLock((ObservableEmitter<Object> emitter) -> {
            lruCache.removeAll((key, value) -> value.disconnect());

            devices.forEachAll((k, v) -> {
                v.getObj().setStatus(Status.OFFLINE);
                postEvent(v.getObj());
            });

            devices.clear();
            sequenceUtils.clear();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, toString() + " shutdown. ");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.e(TAG, throwable.getMessage());
            }
        });
    }

    public void updateMacList(List<String> newList) {
        writeLock((ObservableEmitter<Boolean> emitter) -> {
            // A snapshot of the set is compared instead of the set itself, because the callbacks
            // below add to and remove from macAddresses while the comparison runs.
            List<String> oldList = new ArrayList<>(macAddresses.size());
            oldList.addAll(macAddresses);
            CompareUtils.compareList(oldList, newList)
                    .filter((s1, s2) -> s1.equals(s2))
                    .newList(s -> {
                        // MACs passed to this callback only join the allow-list; their device
                        // appears once a matching scan arrives.
                        macAddresses.add(s);
                        Log.i("updateMacList", toString() + " new mac " + s);
                    })
                    .remove(s -> {
                        // A dropped MAC also loses its device entry and its cached connection, so
                        // no later command can reach it.
                        macAddresses.remove(s);
                        devices.remove(s);
                        HBConnection connection = lruCache.fetch(s);
                        if (connection != null) {
                            connection.disconnect();
                            lruCache.remove(s);
                        }
                        Log.i("updateMacList", toString() + " remove mac " + s);
                    })
                    .execute();
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + newList.toString());
            }
        });
    }

    public void addMacAddress(String macAddress) {
        // Only extends the allow-list; nothing connects until the device is scanned and a command
        // is sent.
        writeLock((ObservableEmitter<Boolean> emitter) -> {
            macAddresses.add(macAddress);
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "Add mac address succeed : " + macAddress);
            }
        });
    }

    public void removeMacAddress(String macAddress) {
        // Same teardown as the remove branch of updateMacList: allow-list, device entry, then the
        // cached connection is disconnected and evicted.
        writeLock((ObservableEmitter<Boolean> emitter) -> {
            macAddresses.remove(macAddress);
            devices.remove(macAddress);
            HBConnection connection = lruCache.fetch(macAddress);
            if (connection != null) {
                connection.disconnect();
                lruCache.remove(macAddress);
            }
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Boolean>() {
            @Override
            public void onNext(Boolean aBoolean) {
                Log.i(TAG, "remove mac address succeed : " + macAddress);
            }
        });
    }

    @Override
    public boolean onFilter(byte[] bytes, ScanResult result) {
        // Scans are refused outright while paused, before any parsing or locking.
        if (isPause()) {
            return false;
        }
        // A null result means the advertisement bytes did not parse as this device type.
        final ZGHBDevice device = ZGHBDevice.newDevice(bytes, result);
        if (device == null) {
            return false;
        }
        return lockUtils.writeTryLock(() -> {
            Log.i(TAG, " device " + device.toString());
            if (!macAddresses.contains(device.getMacAddress())) {
                return false;
            }
            // Devices that already have a cached connection are left untouched, so a fresh scan
            // cannot downgrade their CONNECTED status to ONLINE.
            if (!lruCache.contain(device.getMacAddress())) {
                device.setStatus(Status.ONLINE);
                // putAndUpdate stores the new device when the MAC is absent (get) or merges its
                // fields into the stored object (accept); the stored object is what gets posted,
                // so listeners always see one instance per MAC.
                ZGHBDevice stock = devices.putAndUpdate(device.getMacAddress(), new CapsuleConsumer<ZGHBDevice>() {
                    @Override
                    public ZGHBDevice get() {
                        return device;
                    }

                    @Override
                    public void accept(ZGHBDevice zghbDevice) {
                        zghbDevice.setZGHBDevice(device);
                    }
                });
                postEvent(stock);
            }
            // True means the scan matched an allowed MAC, whether or not its status was updated.
            return true;
        }, true);
    }

    /**
     * Returns the cached connection for the device, or opens one and blocks until
     * ConnectCallbackImpl reports the outcome; the callback argument is only attached to a newly
     * opened connection, so a cache hit keeps its first callback.
     */
    private HBConnection fetch(ZGHBDevice device, ReceiveCallback callback) {
        // 优先在缓存中获取
        HBConnection connection = lruCache.fetch(device.getMacAddress());
        if (connection == null) {
            connection = new HBConnectionImpl();
            connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
            connection.setReceiveCallback(callback);
            ConnectCallbackImpl connectCallback =
                    new ConnectCallbackImpl(device, this, lruCache);
            connection.setConnectCallback(connectCallback);
            connection.connect(context, true, 1, device.getResult().getDevice());

            // 同步等待连接
            if (!connectCallback.syncConnect()) {
                return null;
            }

            // The eviction handler runs when a fifth connection pushes one out: a still-connected
            // device gets its capsule entry refreshed so it stays reachable, then the link is
            // closed and its sequence counter dropped.
            lruCache.cache(
                    device.getMacAddress(), connection,
                    (k, v) -> {
                        if (v.isConnected()) {
                            devices.refresh(k);
                        }
                        v.disconnect();
                        sequenceUtils.removeByteSeq(k);
                    }
            );
        }
        return connection;
    }

    public Observable<byte[]> request(String macAddress, byte productId, byte cmd, byte[] data) {
        return writeLock((ObservableEmitter<byte[]> emitter) -> {
            // Checked inside the lock so a command queued behind shutdown or pause fails instead
            // of reconnecting.
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            // May block in fetch while a connection is set up, holding the write lock meanwhile.
            HBConnection connection = fetch(device,
                    new ZGHBReceiveCallback(device, this));
            if (connection == null) {
                emitter.onError(new RuntimeException("write failed."));
            } else {
                Subscriber subscriber = null;
                try {
                    ResultFuture<byte[]> future = new ResultFuture<>();
                    // Responses arrive for the command code from any device, so the subscriber
                    // fills the future only for the device this request targeted.
                    subscriber = (code, bytes, zghbDevice) -> {
                        Log.i(TAG, ConvertUtil.byte2HexStr(bytes, bytes.length));
                        if (zghbDevice.equals(device)) {
                            future.setValue(bytes);
                        }
                    };
                    // Registered before the write so a reply that arrives immediately is not
                    // missed.
                    subscribe(cmd, subscriber);
                    // A failed write is stored in the future so the wait below reports it rather
                    // than sitting out the full timeout.
                    if (!ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), productId, data, connection)) {
                        future.setThrowable(new RuntimeException("write failed."));
                    }
                    // Waits at most 5000 ms for the reply; any throwable from the wait goes to
                    // onError.
                    emitter.onNext(future.getValue(5_000));
                } catch (Throwable throwable) {
                    emitter.onError(throwable);
                } finally {
                    // Unsubscribing in finally keeps one subscriber per completed request, on
                    // success, failure or timeout alike.
                    if (subscriber != null) {
                        unSubscribe(subscriber);
                    }
                }
            }
        });
    }

    /**
     * Same checks and connection path as request, but emits only whether the frame was written,
     * without waiting for a reply.
     */
    public Observable<Boolean> write(String macAddress, byte productId, byte[] data) {
        return writeLock((ObservableEmitter<Boolean> emitter) -> {
            if (handlerStatus == HandlerStatus.SHUTDOWN) {
                emitter.onError(new RuntimeException("handler shutdown."));
                return;
            }
            if (isPause()) {
                emitter.onError(new RuntimeException("The handler has paused."));
                return;
            }
            ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                emitter.onError(new RuntimeException("Not found device."));
                return;
            }
            HBConnection connection = fetch(device,
                    new ZGHBReceiveCallback(device, this));
            if (connection == null) {
                emitter.onError(new RuntimeException("write failed."));
            } else {
                emitter.onNext(ZGHBWriteUtils.write(sequenceUtils.nextByteSeq(macAddress), productId, data, connection));
            }
        });
    }

    /**
     * Closes the OTA link, hands the error to the caller on the main thread and ends the OTA flag.
     */
    private void onFailed(HBConnection connection, OTACallback otaCallback, OTAException exception) {
        connection.disconnect();
        mHandler.post(() -> otaCallback.onFailed(exception));
        isOTA = false;
    }

    private void onComplete(HBConnection connection, OTACallback otaCallback) {
        connection.disconnect();
        mHandler.post(otaCallback::onComplete);
        isOTA = false;
    }

    /**
     * Opens a separate link on the OTA service and waits until it connects, drops or closes.
     * Returns null on a drop, a close or an exception while waiting.
     */
    private HBConnection connect(ZGHBDevice device) {
        final ResultFuture<Boolean> future = new ResultFuture<>();
        final HBConnection connection = new HBConnectionImpl();
        // Notifications come from the OTA service, not the regular one used by fetch.
        connection.setEnableNotifyCharacteristic(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID);
        connection.setConnectCallback(new ConnectCallback() {
            @Override
            public void onConnecting() {
                // ignore
            }

            @Override
            public void onConnected() {
                future.setValue(true);
            }

            @Override
            public void onDisconnected() {
                future.setValue(false);
            }

            @Override
            public void onClose() {
                future.setValue(false);
            }
        });
        // This link is never placed in lruCache, so eviction, pause and shutdown do not touch it;
        // only onFailed and onComplete close it.
        connection.connect(context, false, 2, device.getResult().getDevice());
        try {
            if (!future.getValue()) {
                return null;
            }
            return connection;
        } catch (Throwable throwable) {
            Log.e(TAG, Objects.toString(throwable.getMessage()));
        }
        return null;
    }

    /**
     * Sends OTA command 0x01 with no payload and requires an ok response within 5000 ms; the
     * future is installed before the write so an early response lands in it.
     */
    private boolean stepOne(ZGOTAReceiveCallback receiveCallback,
                            HBConnection connection,
                            OTACallback otaCallback) throws Throwable {
        final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        receiveCallback.setResultFuture(resultFuture);
        if (!ZGHBWriteUtils.writeOTA(0x01, null, connection)) {
            onFailed(connection, otaCallback, OTAException.WRITE_FAILED);
            return false;
        }
        final OTAResponse otaResponse = resultFuture.getValue(5_000);
        if (!otaResponse.isOk()) {
            onFailed(connection, otaCallback, OTAException.STEP_ONE_FAILED);
            return false;
        }
        return true;
    }

    private boolean stepTwo(ZGOTAReceiveCallback receiveCallback,
                            HBConnection connection,
                            OTACallback otaCallback,
                            byte[] data) throws Throwable {
        // Four bytes of the MTU are set aside for framing; for example MTU 23 gives 19-byte
        // chunks, and 50 bytes of data give 2 full chunks plus one of 12, so chunkNum is 3.
        final int chunkSize = connection.getMtu() - 4;
        final int chunkNum;
        if (data.length % chunkSize == 0) {
            chunkNum = data.length / chunkSize;
        } else {
            chunkNum = (data.length / chunkSize) + 1;
        }
        // Progress is the integer percent of blocks acknowledged: 5 chunks give 0, 20, 40, 60
        // and 80. Empty data makes chunkNum 0, so copying the first block throws and startOTA
        // reports DISCONNECT.
        int blockNumber = 0x00;
        int ackNumber;
        byte[] bytes;
        do {
            final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
            receiveCallback.setResultFuture(resultFuture);
            // The last block carries only what is left: with the example above, block 2 copies 50
            // - 38 = 12 bytes into a 14-byte array.
            if (blockNumber == chunkNum - 1) {
                bytes = new byte[data.length - (chunkSize * blockNumber) + 2];
                System.arraycopy(data, chunkSize * blockNumber, bytes, 2,
                        data.length - (chunkSize * blockNumber));
            } else {
                bytes = new byte[chunkSize + 2];
                System.arraycopy(data, chunkSize * blockNumber, bytes, 2, chunkSize);
            }
            // The first two bytes hold the block number big-endian, only its low 16 bits: block
            // 300 becomes 0x01, 0x2C.
            bytes[0] = (byte) ((blockNumber & 0xff00) >> 8 & 0xff);
            bytes[1] = (byte) (blockNumber & 0xff);
            if (!ZGHBWriteUtils.writeOTA(0x02, bytes, connection)) {
                onFailed(connection, otaCallback, OTAException.WRITE_FAILED);
                return false;
            }
            // 目前以 1 秒作为超时基准
            final OTAResponse otaResponse = resultFuture.getValue(1_000);
            byte[] payload = otaResponse.getPayload();
            // The device's ack is read big-endian from the first two payload bytes; a payload
            // shorter than two bytes throws, which startOTA reports as DISCONNECT.
            ackNumber = ((payload[0] & 0xff) << 8) | (payload[1] & 0xff);
            otaCallback.onProgress(ackNumber * 100 / chunkNum);
            // The next block follows the acknowledged one, not the one just sent, so an ack for an
            // earlier block makes the loop resend from there. With chunkNum 3, an ack of 2 reports
            // 2 * 100 / 3 = 66 and ends the loop.
            blockNumber = ackNumber + 1;
        } while (blockNumber < chunkNum);
        return true;
    }

    /**
     * Sends OTA command 0x03 carrying the CRC of the whole image and requires an ok response
     * within 5000 ms.
     */
    private boolean stepThree(ZGOTAReceiveCallback receiveCallback,
                              HBConnection connection,
                              OTACallback otaCallback,
                              byte[] data) throws Throwable {
        final ResultFuture<OTAResponse> resultFuture = new ResultFuture<>();
        receiveCallback.setResultFuture(resultFuture);
        if (!ZGHBWriteUtils.writeOTA(0x03, ByteUtil.toBytes(CrcUtils.generateCRC(data, 0x02)), connection)) {
            onFailed(connection, otaCallback, OTAException.WRITE_FAILED);
            return false;
        }
        final OTAResponse otaResponse = resultFuture.getValue(5_000);
        if (!otaResponse.isOk()) {
            onFailed(connection, otaCallback, OTAException.STEP_THREE_FAILED);
            return false;
        }
        return true;
    }

    public void startOTA(String macAddress,
                         byte[] data,
                         OTACallback otaCallback) {
        // The whole upload runs under the write lock, so scans, commands and MAC edits wait until
        // it ends.
        lockUtils.writeLock(() -> {
            final ZGHBDevice device = devices.fetch(macAddress);
            if (device == null) {
                // An unknown device fails with a RuntimeException rather than an OTAException;
                // pause and shutdown are not checked here.
                mHandler.post(() -> otaCallback.onFailed(new RuntimeException("Not found device.")));
                return;
            }
            isOTA = true;
            // 清除所有的连接状态
            lruCache.removeAll((key, value) -> value.disconnect());

            HBConnection connection = connect(device);
            if (connection == null) {
                mHandler.post(() -> otaCallback.onFailed(OTAException.DISCONNECT));
            } else {
                try {
                    ZGOTAReceiveCallback receiveCallback = new ZGOTAReceiveCallback();
                    // 替换掉连接的 OTA 回调
                    connection.setReceiveCallback(receiveCallback);
                    // A step returning false has already closed the link and reported the failure,
                    // so only logging is left here.
                    if (!stepOne(receiveCallback, connection, otaCallback)) {
                        Log.i(TAG, "step one failed");
                        return;
                    }
                    if (!stepTwo(receiveCallback, connection, otaCallback, data)) {
                        Log.i(TAG, "step two failed");
                        return;
                    }
                    if (!stepThree(receiveCallback, connection, otaCallback, data)) {
                        Log.i(TAG, "step three failed");
                        return;
                    }
                    onComplete(connection, otaCallback);
                } catch (Throwable throwable) {
                    Log.i(TAG, Objects.toString(throwable.getMessage()));
                    onFailed(connection, otaCallback, OTAException.DISCONNECT);
                }
            }
        });
    }

    @PeriodCheck(milliseconds = 10 * 1000)
    public void deviceStatusCheck() {
        devices.forEach((k, v) -> {
            if (!lruCache.contain(k)) {
                v.getObj().setStatus(Status.OFFLINE);
            }
            postEvent(v.getObj());
        });
    }

    /***************************  锁操作  START ************************************************/
    private <T> Observable<T> writeLock(Consumer<ObservableEmitter<T>> consumer) {
        return RxJavaUtils.create((ObservableEmitter<T> emitter) -> lockUtils.writeLock(() -> {
            try {
                consumer.accept(emitter);
            } finally {
                emitter.onComplete();
            }
        }));
    }
    /*****************************  锁操作  END ************************************************/

    /*****************************  状态控制  START ************************************************/
    public boolean isPause() {
        return isPause;
    }

    /**
     * Disconnects and evicts all cached connections while keeping tracked devices and the
     * allow-list; start only clears the flag, so connections reopen on the next command.
     */
    public void pause() {
        writeLock(emitter -> {
            isPause = true;
            lruCache.removeAll((k, v) -> v.disconnect());
            emitter.onNext(true);
        }).subscribe(new RxJavaObserver<Object>() {
            @Override
            public void onNext(Object o) {
                Log.i(TAG, "ZGHBDeviceHandler pause.");
            }
        });
    }

    public void start() {
        writeLock(emitter -> isPause = false)
                .subscribe(new RxJavaObserver<Object>() {
                    @Override
                    public void onNext(Object o) {
                        Log.i(TAG, "ZGHBDeviceHandler start.");
                    }
                });
    }
    /*****************************  状态控制  END ************************************************/

    public static class ConnectCallbackImpl implements ConnectCallback {

        private final ZGHBDevice device;

        private final BaseHandler baseHandler;

        private final ResultFuture<Boolean> future;

        private final LRUCache<String, HBConnection> lruCache;

        public ConnectCallbackImpl(ZGHBDevice device,
                                   BaseHandler baseHandler,
                                   LRUCache<String, HBConnection> lruCache) {
            this.future = new ResultFuture<>();
            this.device = device;
            this.baseHandler = baseHandler;
            this.lruCache = lruCache;
        }

        @Override
        public void onConnecting() {
            Log.i(TAG, "onConnecting..." + device.getMacAddress());
        }

        @Override
        public void onConnected() {
            // Completes the future with true, releasing a fetch waiting in syncConnect.
            future.setValue(true);
            device.setStatus(Status.CONNECTED);
            baseHandler.postEvent(device);
            Log.i(TAG, "onConnected." + device.getMacAddress());
        }

        @Override
        public void onDisconnected() {
            device.setStatus(Status.DISCONNECT);
            baseHandler.postEvent(device);
            Log.i(TAG, "onDisconnected." + device.getMacAddress());
        }

        @Override
        public void onClose() {
            future.setValue(false);
            // A closed connection leaves the cache, so the next command for this MAC opens a new
            // one through fetch.
            lruCache.remove(device.getMacAddress());
            Log.i(TAG, "onClose");
        }

        /**
         * Returns the value set by onConnected (true) or onClose (false); any throwable during the
         * wait yields false.
         */
        public boolean syncConnect() {
            try {
                return future.getValue();
            } catch (Throwable throwable) {
                Log.i(TAG, " throwable " + throwable.getMessage());
            }
            return false;
        }
    }
}
