/*
 * Tests how DisBoard hands scan results to its handlers and how it starts and shuts down, with Air
 * driving the Bluetooth shadows. Each handler type records its name in the shared list when it
 * filters an advert, which lets the tests read both the order of calls and where dispatch stopped.
 * Passing also counts the runs of a @PeriodCheck method, showing when the periodic checks start
 * and stop. The second test also boots one DeviceScanner twice.
 */
package com.welrerio.hagallbjarkan.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.scan.DeviceScanner;
import com.welrerio.hagallbjarkan.scan.ScanObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class DisBoardTest {

    /**
     * Static so that the static nested handlers can reach it. It outlives test instances, which is
     * why each test clears it first.
     */
    private static final List<String> seen = Collections.synchronizedList(new ArrayList<>());

    private final Context context = Air.on();
    private final DisBoard board = new DisBoard();
    /**
     * The handlers ignore the advert's content, so any record would do.
     */
    private final ScanResult advert = Air.advert("C0:00:00:00:00:09", Air.zgRecord("010203040506", 1));

    public static class Passing extends BaseHandler {
        final AtomicInteger checks = new AtomicInteger();

        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
            seen.add("passing");
            return false;
        }

        @Override
        public void onShutdown() {
            seen.add("passing shutdown");
        }

        /**
         * Expected to run every 20 ms, but only while the board is started.
         */
        @PeriodCheck(milliseconds = 20)
        public void check() {
            checks.incrementAndGet();
        }
    }

    public static class Taking extends BaseHandler {
        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
            seen.add("taking");
            return true;
        }
    }

    public static class Last extends BaseHandler {
        @Override
        public boolean onFilter(byte[] scanRecord, ScanResult scanResult) {
            seen.add("last");
            return false;
        }
    }

    @Test
    public void advertsGoToHandlersInOrderUntilOneTakesIt() throws InterruptedException {
        seen.clear();
        Passing passing = new Passing();
        Taking taking = new Taking();
        board.addHandler(passing, taking, new Last());
        Thread.sleep(100);
        // After 100 ms without start there are no runs, so adding a handler alone does not
        // schedule its checks.
        assertEquals(0, passing.checks.get());

        List<Throwable> errors = new ArrayList<>();
        board.start(context, errors::add);
        ScanSettings settings = shadowOf(Air.adapter().getBluetoothLeScanner()).getActiveScans().get(0).scanSettings();
        assertEquals(ScanSettings.SCAN_MODE_LOW_LATENCY, settings.getScanMode());
        Air.deliver(advert);
        // Handlers are asked in the order they were added. Last never sees the advert, because
        // Taking returned true.
        assertEquals(List.of("passing", "taking"), seen);
        // At least two runs show that the check repeats.
        Air.await(() -> passing.checks.get() >= 2);

        for (ScanCallback callback : shadowOf(Air.adapter().getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanFailed(ScanCallback.SCAN_FAILED_INTERNAL_ERROR);
        }
        // SCAN_FAILED_INTERNAL_ERROR is 3 in Android, and its code is expected as the message of
        // the reported error.
        assertEquals("3", errors.get(0).getMessage());

        assertSame(taking, board.summon(Taking.class));
        // Every handler extends BaseHandler, yet this lookup gives null, so summon is expected to
        // match the exact class only.
        assertNull(board.summon(BaseHandler.class));

        seen.clear();
        board.removeHandler(passing);
        assertNull(board.summon(Passing.class));
        Air.deliver(advert);
        assertEquals(List.of("taking"), seen);
        // A check that was already waiting for the board may still finish; none starts after it.
        Thread.sleep(50);
        // Over the next 100 ms, about five periods, the count must stay where it is after the 50
        // ms grace.
        int checks = passing.checks.get();
        Thread.sleep(100);
        assertEquals(checks, passing.checks.get());

        // Added again, it works like a new handler.
        board.removeHandler(taking);
        seen.clear();
        board.addHandler(passing);
        assertSame(passing, board.summon(Passing.class));
        Air.deliver(advert);
        // With Taking removed, Last is asked before Passing, so a handler added again goes to the
        // end of the order.
        assertEquals(List.of("last", "passing"), seen);
        // More than checks + 1 requires at least two new runs, which shows the checks restarted.
        Air.await(() -> passing.checks.get() > checks + 1);
    }

    @Test
    public void shutdownStopsDeliveryAndTellsEveryHandler() {
        seen.clear();
        board.addHandler(new Passing(), new Last());
        board.start(context, error -> {
        });
        board.shutdown(context);
        // Only Passing overrides onShutdown to log, so Last adds nothing here.
        assertEquals(List.of("passing shutdown"), seen);
        assertTrue(shadowOf(Air.adapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        Air.deliver(advert);
        assertEquals(List.of("passing shutdown"), seen);

        // A scanner booted again after its shutdown reports again.
        DeviceScanner scanner = new DeviceScanner();
        List<ScanResult> scans = new ArrayList<>();
        scanner.addEvent(new ScanObserver() {
            @Override
            public void onScan(ScanResult result) {
                scans.add(result);
            }

            @Override
            public void onException(Throwable throwable) {
            }
        });
        scanner.boot(context);
        scanner.shutdown(context);
        scanner.boot(context);
        Air.deliver(advert);
        // Exactly one entry shows that the second boot reports and that the first boot left no
        // callback behind to report twice.
        assertEquals(List.of(advert), scans);
    }
}
