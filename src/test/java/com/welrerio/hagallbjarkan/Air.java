package com.welrerio.hagallbjarkan;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;
import com.welrerio.hagallbjarkan.utils.AdvertiseUtils;
import com.welrerio.hagallbjarkan.utils.ConvertUtil;

import io.reactivex.rxjava3.core.Observable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Plays the lights' side of the air through Robolectric's Bluetooth shadows: turns the adapter on,
 * delivers adverts to the running scan and reads what was advertised.
 */
public class Air {

    /**
     * AdvertiseUtils keeps the advertiser of its first use for the whole process; what it
     * advertises is read from that one.
     */
    private static BluetoothLeAdvertiser advertiserInUse;

    public static Context on() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_ADVERTISE);
        shadowOf(adapter()).setEnabled(true);
        if (ReflectionHelpers.getStaticField(AdvertiseUtils.class, "thread") == null) {
            advertiserInUse = adapter().getBluetoothLeAdvertiser();
        }
        return application;
    }

    public static BluetoothAdapter adapter() {
        return RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
    }

    public static ScanResult advert(String address, byte[] record) {
        BluetoothDevice device = adapter().getRemoteDevice(address);
        return advert(device, record);
    }

    public static ScanResult advert(BluetoothDevice device, byte[] record) {
        ScanRecord scanRecord = ReflectionHelpers.callStaticMethod(ScanRecord.class, "parseFromBytes",
                ReflectionHelpers.ClassParameter.from(byte[].class, record));
        return new ScanResult(device, scanRecord, -50, SystemClock.elapsedRealtimeNanos());
    }

    /** Hands the advert to every running scan. */
    public static void deliver(ScanResult result) {
        for (ScanCallback callback : shadowOf(adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    /** A ZG light's advert: flags, then the 30-byte manufacturer structure (company 23123). */
    public static byte[] zgRecord(String mac, int productId) {
        byte[] record = new byte[34];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = 30;
        record[4] = (byte) 0xFF;
        record[5] = 1;
        record[6] = 0x5A;
        record[7] = 0x53;
        record[8] = 5;
        System.arraycopy(ConvertUtil.hexStringToByteArray(mac), 0, record, 9, 6);
        record[15] = (byte) (productId >> 8);
        record[16] = (byte) productId;
        record[17] = 3;
        record[18] = 1;
        return record;
    }

    /** A non-connect light's advert: the packet's groups as a 32-bit UUID list, each little-endian. */
    public static byte[] nonConnectRecord(ADVModel model) {
        return uuidRecord(ProtocolAnalyser.encoderAdvModel(model));
    }

    /** The record Android makes of the groups: a 32-bit UUID list, each UUID little-endian. */
    public static byte[] uuidRecord(byte[][] groups) {
        byte[] record = new byte[5 + groups.length * 4];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (1 + groups.length * 4);
        record[4] = 0x05;
        for (int i = 0; i < groups.length; i++) {
            for (int j = 0; j < 4; j++) {
                record[5 + i * 4 + j] = groups[i][3 - j];
            }
        }
        return record;
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    public static ADVModel model(int opCode, int networkId, int mac, int productId, int firmwareId, int... params) {
        ADVModel model = new ADVModel();
        model.setOpCode((byte) opCode);
        model.setNetworkId(networkId);
        model.setSn(1);
        model.setMacAddress(mac);
        model.setProductId(productId);
        model.setFirmwareId(firmwareId);
        model.setParam(bytes(params));
        model.setCrc(new byte[]{0, 0});
        return model;
    }

    public static AdvertiseData lastAdvertisedData() {
        return shadowOf(advertiserInUse).getLastAdvertisingData();
    }

    /**
     * Waits until something other than the previous data is advertised, and lets the advertiser
     * report its start, which it does on the main looper.
     */
    public static void awaitAdvertised(AdvertiseData previous) {
        await(() -> lastAdvertisedData() != previous);
        for (int i = 0; i < 5; i++) {
            pause(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The last advertised data turned back into the groups that made it. */
    public static byte[][] lastAdvertised() {
        List<ParcelUuid> uuids = lastAdvertisedData().getServiceUuids();
        byte[][] groups = new byte[uuids.size()][];
        for (int i = 0; i < groups.length; i++) {
            long top = uuids.get(i).getUuid().getMostSignificantBits() >>> 32;
            groups[i] = new byte[]{(byte) (top >> 24), (byte) (top >> 16), (byte) (top >> 8), (byte) top};
        }
        return groups;
    }

    /** The first value, or the error, that the observable emits on the main thread. */
    public static Object first(Observable<?> observable) {
        AtomicReference<Object> first = new AtomicReference<>();
        observable.subscribe(value -> first.compareAndSet(null, value), error -> first.compareAndSet(null, error));
        await(() -> first.get() != null);
        return first.get();
    }

    public static String errorOf(Observable<?> observable) {
        return ((Throwable) first(observable)).getMessage();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            pause(10);
        }
        throw new AssertionError("timed out");
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
