/*
 * Checks that a GattConnect link which drops is closed and opened again. No light answers in this
 * test: the interceptor only collects every BluetoothGatt the device opens, and the test delivers
 * the drop itself.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

import com.welrerio.hagallbjarkan.Air;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class GattConnectTest {

    @Test
    public void anAutoConnectLinkThatDropsIsClosedAndMadeAgain() {
        BluetoothDevice device = Air.adapter().getRemoteDevice("C0:00:00:00:00:06");
        List<BluetoothGatt> links = new CopyOnWriteArrayList<>();
        List<String> calls = new CopyOnWriteArrayList<>();
        // No link ever connects here, so the list grows only with connect attempts.
        shadowOf(device).setGattConnectionInterceptor(links::add);
        GattConnect connect = new GattConnect().setGattCallback(new GattConnect.GattCallback() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onReceive(UUID cUUID, byte[] value) {
            }

            @Override
            public void onDisconnected() {
                calls.add("disconnected");
            }
        });
        connect.connect(Air.on(), device, true);
        Air.await(() -> links.size() == 1);

        // The light goes out of range.
        connect.onConnectionStateChange(links.get(0), 8, BluetoothProfile.STATE_DISCONNECTED);
        Air.await(() -> links.size() == 2);
        // A second link must be opened, the first one closed, and onDisconnected reported once.
        assertTrue(shadowOf(links.get(0)).isClosed());
        assertEquals(List.of("disconnected"), calls);
        // Stops the reconnecting link so that it does not outlive the test.
        connect.disconnect();
    }
}
