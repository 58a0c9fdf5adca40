/*
 * Tests discovery and Wi-Fi provisioning of connectable ZG lights. Discovery posts each light
 * whose MAC is not in the handler's list, and a light found in time stops the timeout callback;
 * with none found, the callback runs once on the main looper. provisionDevice connects to a seen
 * light, sends command 7 with an empty payload and turns the light's JSON reply into
 * WifiNetworkInfo or a ProvisionException carrying a code.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.ZGLight;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZGHBDeviceProvisionHandlerTest {

    private static final String LISTED = "AABBCCDDEEFF";
    private static final String NEW = "0A0B0C0D0E0F";

    private final Context context = Air.on();
    private final DisBoard board = new DisBoard();
    /**
     * LISTED is the MAC discovery skips.
     */
    private final ZGHBDeviceProvisionHandler handler = new ZGHBDeviceProvisionHandler(Collections.singletonList(LISTED));
    private final BluetoothDevice device = Air.adapter().getRemoteDevice("C0:00:00:00:00:02");
    private final ZGLight light = new ZGLight(device);
    private final List<ZGHBDevice> found = Collections.synchronizedList(new ArrayList<>());
    /**
     * The timeout callback takes a Void, so only the number of calls matters.
     */
    private final List<Void> timeouts = new ArrayList<>();

    public class Found {
        @Subscribe
        public void on(ZGHBDevice device) {
            found.add(device);
        }
    }

    @Before
    public void start() {
        handler.addEvent(new Found());
        board.addHandler(handler);
        board.start(context, Throwable::printStackTrace);
    }

    @After
    public void shutdown() {
        board.shutdown(context);
    }

    @Test
    public void discoveryPostsUnlistedLightsAndStopsTheTimeout() {
        handler.start(5000, timeouts::add);
        Air.deliver(Air.advert("C0:00:00:00:00:03", Air.zgRecord(LISTED, 1)));
        assertTrue(found.isEmpty());
        Air.deliver(Air.advert(device, Air.zgRecord(NEW, 1)));
        assertEquals(1, found.size());
        assertEquals(NEW, found.get(0).getMacAddress());
        assertEquals(Status.ONLINE, found.get(0).isStatus());
        // Advances the main looper past the 5000 ms timeout, which the found light has already
        // cancelled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertTrue(timeouts.isEmpty());
    }

    @Test
    public void withNoLightTheTimeoutRuns() {
        handler.start(5000, timeouts::add);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(1, timeouts.size());
    }

    /**
     * Builds the device straight from advert bytes, the same way a scan would, so provisioning
     * needs no discovery.
     */
    private ZGHBDevice seen() {
        ScanResult advert = Air.advert(device, Air.zgRecord(NEW, 1));
        return ZGHBDevice.newDevice(advert.getScanRecord().getBytes(), advert);
    }

    private void answer(String json) {
        light.answer = (characteristic, value) -> {
            if (light.frames.size() == 1 && (value[0] & 0x80) != 0) {
                // Answers with command 7 once one full frame has come in and the written segment
                // has 0x80 set in its first byte.
                light.reply((byte) 7, json.getBytes(StandardCharsets.UTF_8), 20);
            }
        };
    }

    @Test
    public void provisionDeviceReadsTheWifiInfo() {
        answer("{\"code\":0,\"payload\":{\"time\":120}}");
        WifiNetworkInfo info = (WifiNetworkInfo) Air.first(handler.provisionDevice(context, seen()));
        assertEquals(120, info.getTime());
        assertEquals(7, light.frames.get(0).getCmdId());
        // The provisioning request carries no payload.
        assertArrayEquals(new byte[0], light.frames.get(0).getPayload());
    }

    @Test
    public void provisionDeviceFailsWithItsCodes() {
        answer("{\"code\":0,\"payload\":{\"time\":301}}");
        // A time of 301 yields code 1, while the 120 above is accepted.
        assertEquals(1, ((ProvisionException) Air.first(handler.provisionDevice(context, seen()))).getCode());

        light.refuse = true;
        // A refused connection yields code 2.
        assertEquals(2, ((ProvisionException) Air.first(handler.provisionDevice(context, seen()))).getCode());
    }
}
