/*
 * Tests the handler that tracks lights heard only through non-connectable advertisements and
 * answers them by advertising in turn. Each test builds one board holding one handler limited to
 * network NET and address ADDRESS, and registers two subscribers before the board starts so the
 * first delivered advert already reaches them. The event subscriber records every posted device
 * and its status, and an opcode subscriber records the params of 0x21 adverts. Shutting the board
 * down in each teardown stops the handler between tests.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ADVModel;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZGNonConnectHBHandlerTest {

    private static final int NET = 0x123456;
    private static final String ADDRESS = "D0:00:00:00:00:01";
    private static final int MESH = 0x0102;

    private final Context context = Air.on();
    private final DisBoard board = new DisBoard();
    private final ZGNonConnectHBHandler handler = new ZGNonConnectHBHandler(context, Collections.singletonList(NET), Collections.singletonList(ADDRESS));
    private final List<NonConnectHBDevice> devices = Collections.synchronizedList(new ArrayList<>());
    private final List<Status> statuses = Collections.synchronizedList(new ArrayList<>());
    private final List<byte[]> arrivals = new ArrayList<>();

    /**
     * Copies the status out at post time, because the same device object can be posted again later
     * with a different status.
     */
    public class Events {
        @Subscribe
        public void on(NonConnectHBDevice device) {
            devices.add(device);
            statuses.add(device.isStatus());
        }
    }

    @Before
    public void start() {
        handler.addEvent(new Events());
        // Keyed on 0x21, the opcode that record() puts in every advert, so each listed advert's
        // params land in arrivals.
        handler.subscribe(0x21, (opCode, params, device) -> arrivals.add(params));
        board.addHandler(handler);
        board.start(context, Throwable::printStackTrace);
    }

    @After
    public void shutdown() {
        board.shutdown(context);
    }

    /**
     * The assertions below read this advert back as product id 0x123, firmware 5 and params {9,
     * 8}, sent from mesh address MESH.
     */
    private static byte[] record(int networkId) {
        return Air.nonConnectRecord(Air.model(0x21, networkId, MESH, 0x123, 5, 9, 8));
    }

    /**
     * Decodes the last advert against NET alone, so only a record sent on the handler's own
     * network decodes.
     */
    private static ADVModel advertised() {
        return ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(Air.lastAdvertised()), Collections.singletonList(NET));
    }

    @Test
    public void advertsOfListedLightsAreTracked() {
        Air.deliver(Air.advert(ADDRESS, record(NET)));
        assertEquals(1, devices.size());
        assertEquals(Status.ONLINE, devices.get(0).isStatus());
        assertEquals(MESH, devices.get(0).getMeshAddress());
        assertEquals(0x123, devices.get(0).getProductId());
        // Params reach the opcode subscriber later than the device post, so this waits for them
        // instead of asserting at once.
        Air.await(() -> !arrivals.isEmpty());
        assertArrayEquals(new byte[]{9, 8}, arrivals.get(0));

        // Neither an address outside the list nor a network outside the list adds a device; the
        // count stays at one.
        Air.deliver(Air.advert("D0:00:00:00:00:02", record(NET)));
        Air.deliver(Air.advert(ADDRESS, record(0x654321)));
        assertEquals(1, devices.size());
    }

    @Test
    public void writeAdvertisesToSeenLightsAndGroups() {
        Air.deliver(Air.advert(ADDRESS, record(NET)));
        AdvertiseData before = Air.lastAdvertisedData();
        // Product id 0x123 and firmware 5 in the sent model are taken from the light seen above;
        // only the opcode, target and params come from this call.
        handler.write(NET, ADDRESS, MESH, (byte) 0x11, new byte[]{1, 2});
        Air.awaitAdvertised(before);
        ADVModel sent = advertised();
        assertEquals(0x11, sent.getOpCode());
        assertEquals(MESH, sent.getMacAddress());
        assertEquals(0x123, sent.getProductId());
        assertEquals(5, sent.getFirmwareId());
        assertEquals(1, sent.getSn());
        assertArrayEquals(new byte[]{1, 2}, sent.getParam());

        // A light never seen gets nothing; the group address needs no light.
        before = Air.lastAdvertisedData();
        // Nothing goes out for this light, since it never advertised; the group write after it
        // needs no seen light.
        handler.write(NET, "D0:00:00:00:00:09", 0x0109, (byte) 0x11, new byte[]{1});
        handler.write(NET, null, 0x80000001, (byte) 0x12, new byte[]{3});
        Air.awaitAdvertised(before);
        sent = advertised();
        assertEquals(0x12, sent.getOpCode());
        assertEquals(0x80000001, sent.getMacAddress());
        // With no light behind a group address, product id 0x0FFF and firmware 0x0F are sent
        // instead, and sn reads 3 after three write calls.
        assertEquals(0x0FFF, sent.getProductId());
        assertEquals(0x0F, sent.getFirmwareId());
        assertEquals(3, sent.getSn());

        // Shutdown posts the tracked light once more as OFFLINE, and writes after it advertise
        // nothing; the 200 ms pause gives a late advert time to show up.
        board.shutdown(context);
        assertEquals(Status.OFFLINE, statuses.get(statuses.size() - 1));
        before = Air.lastAdvertisedData();
        handler.write(NET, null, 0x80000001, (byte) 0x12, new byte[]{4});
        Air.pause(200);
        assertSame(before, Air.lastAdvertisedData());
    }

    @Test
    public void aLightSilentForTenSecondsIsPostedOffline() {
        Air.deliver(Air.advert(ADDRESS, record(NET)));
        handler.deviceStatus();
        // The light was heard just now, so this check posts nothing beyond the ONLINE from the
        // advert itself.
        assertEquals(Collections.singletonList(Status.ONLINE), statuses);
        // Ten seconds plus a 50 ms margin of silence is enough for the next check to post the
        // light OFFLINE.
        Air.pause(10_050);
        handler.deviceStatus();
        assertEquals(Status.OFFLINE, statuses.get(statuses.size() - 1));
    }
}
