/*
 * Tests HBConnectionImpl against a ZGLight: the write queue, how a closed or failed link reports
 * itself, and ConnectionFuture waking every waiting thread. Except in the last test, each link
 * comes from connected(), which waits for the connection to finish with notifications requested on
 * the main read characteristic.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.Context;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.ZGLight;
import com.welrerio.hagallbjarkan.handler.zghb.Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HBConnectionImplTest {

    private final Context context = Air.on();
    private final BluetoothDevice device = Air.adapter().getRemoteDevice("C0:00:00:00:00:05");
    private final ZGLight light = new ZGLight(device);

    /**
     * syncConnect blocks until the callback fires, and its result is asserted, so callers always
     * get a connected link.
     */
    private HBConnectionImpl connected() {
        HBConnectionImpl connection = new HBConnectionImpl();
        ConnectionFuture future = new ConnectionFuture();
        connection.setConnectCallback(future);
        connection.setEnableNotifyCharacteristic(Service.SERVICE_UUID, Service.READ_UUID);
        connection.connect(context, false, 1, device);
        assertTrue(future.syncConnect());
        return connection;
    }

    @Test
    public void writesQueuedBehindOneThatCannotStartStillRun() {
        HBConnectionImpl connection = connected();
        UUID missing = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
        // The second write targets a characteristic the light does not offer.
        UUID[] characteristics = {Service.WRITE_UUID, missing, Service.WRITE_UUID, Service.WRITE_UUID};
        List<Object> results = new CopyOnWriteArrayList<>();
        // Holding the connection keeps the first write in flight until all four are queued.
        synchronized (connection) {
            for (int i = 0; i < characteristics.length; i++) {
                connection.write(Service.SERVICE_UUID, characteristics[i], new byte[]{(byte) i}).thenAccept(results::add).exception(results::add);
            }
        }
        Air.await(() -> results.size() == 4);
        assertEquals(true, results.get(0));
        // The missing characteristic fails with a NullPointerException through exception(), and
        // the writes queued behind it still complete with true.
        assertTrue(results.get(1) instanceof NullPointerException);
        assertEquals(List.of(true, true), results.subList(2, 4));
        // The light received three writes, and the last one holds 3, so the failed write was
        // skipped rather than sent.
        assertEquals(3, light.written.size());
        assertArrayEquals(new byte[]{3}, light.written.get(2));
    }

    @Test
    public void aClosedOrFailedLinkIsNotConnected() throws InterruptedException {
        // A link that never connected closes quietly.
        new HBConnectionImpl().disconnect();

        HBConnectionImpl closed = connected();
        closed.disconnect();
        assertFalse(closed.isConnected());

        HBConnectionImpl failed = connected();
        light.writeStatus = BluetoothGatt.GATT_FAILURE;
        // Once the light reports failure, join gives null instead of throwing, and the link is
        // then expected to report itself as not connected.
        assertNull(failed.write(Service.SERVICE_UUID, Service.WRITE_UUID, new byte[]{1}).join());
        assertFalse(failed.isConnected());

        Thread.currentThread().interrupt();
        // With the thread's interrupt flag set, joining a future that never completes must return
        // null instead of blocking.
        assertNull(new WriteFuture<Boolean>().join());
    }

    @Test
    public void everyoneWaitingForTheLinkHearsIt() throws Exception {
        ConnectionFuture future = new ConnectionFuture();
        ExecutorService waiters = Executors.newFixedThreadPool(2);
        Future<Boolean> first = waiters.submit(future::syncConnect);
        Future<Boolean> second = waiters.submit(future::syncConnect);
        // The pause lets both threads block in syncConnect before the single onConnected, which
        // must release both with true.
        Air.pause(200);
        future.onConnected();
        try {
            assertTrue(first.get(2, TimeUnit.SECONDS));
            assertTrue(second.get(2, TimeUnit.SECONDS));
        } finally {
            // shutdownNow interrupts any thread still waiting, so a failed assertion does not
            // leave threads behind.
            waiters.shutdownNow();
        }
    }
}
