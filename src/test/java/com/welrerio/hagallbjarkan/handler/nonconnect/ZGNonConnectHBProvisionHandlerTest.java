/*
 * Tests discovery and provisioning of non-connectable lights through a handler that ignores one
 * listed address. Discovery starts in setup with a 30 s window and a no-op timeout callback, after
 * the board is running. Only lights advertising on the FACTORY network and absent from the list
 * are posted. provisionDevice advertises a move command on the light's current network and
 * completes once the light is heard on the target network, updating that same device object.
 */
package com.welrerio.hagallbjarkan.handler.nonconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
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
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class ZGNonConnectHBProvisionHandlerTest {

    /**
     * FACTORY is the network the handler posts lights from; HOME is the network they are moved to.
     */
    private static final int FACTORY = 0x323447;
    private static final int HOME = 0x00ABCD;
    private static final String ADDRESS = "D0:00:00:00:00:05";
    private static final int MESH = 0x0A0B;

    private final Context context = Air.on();
    private final DisBoard board = new DisBoard();
    /**
     * The address in this list is the one discovery skips, even on FACTORY.
     */
    private final ZGNonConnectHBProvisionHandler handler = new ZGNonConnectHBProvisionHandler(Collections.singletonList("D0:00:00:00:00:06"));
    private final List<NonConnectHBDevice> found = Collections.synchronizedList(new ArrayList<>());

    public class Found {
        @Subscribe
        public void on(NonConnectHBDevice device) {
            found.add(device);
        }
    }

    @Before
    public void start() {
        handler.addEvent(new Found());
        board.addHandler(handler);
        board.start(context, Throwable::printStackTrace);
        handler.start(30_000, nothing -> {
        });
    }

    @After
    public void shutdown() {
        board.shutdown(context);
    }

    /**
     * Opcode 0x01, product 0x045, firmware 2 and no params; only the network differs between
     * calls.
     */
    private static byte[] record(int networkId) {
        return Air.nonConnectRecord(Air.model(0x01, networkId, MESH, 0x045, 2));
    }

    @Test
    public void provisionMovesALightToAnotherNetwork() {
        Air.deliver(Air.advert("D0:00:00:00:00:06", record(FACTORY)));
        Air.deliver(Air.advert(ADDRESS, record(HOME)));
        // The listed address and a light already on HOME are both passed over.
        assertTrue(found.isEmpty());
        Air.deliver(Air.advert(ADDRESS, record(FACTORY)));
        assertEquals(1, found.size());
        NonConnectHBDevice light = found.get(0);
        assertEquals(FACTORY, light.getNetworkId());

        AdvertiseData before = Air.lastAdvertisedData();
        AtomicReference<Object> moved = new AtomicReference<>();
        // Both the success and the error handler store into moved, so any outcome ends the wait;
        // assertSame below then proves it was a success carrying the same device.
        handler.provisionDevice(context, HOME, light).subscribe(moved::set, moved::set);
        Air.awaitAdvertised(before);
        // Decoded against FACTORY, since the command must go out on the network the light is still
        // on.
        ADVModel sent = ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(Air.lastAdvertised()), Collections.singletonList(FACTORY));
        assertEquals(0x0A, sent.getOpCode());
        assertEquals(MESH, sent.getMacAddress());
        // HOME 0x00ABCD is sent as three big-endian bytes: 0x00, 0xAB, 0xCD.
        assertArrayEquals(new byte[]{0x00, (byte) 0xAB, (byte) 0xCD}, sent.getParam());

        // Hearing the light on HOME is what completes the provisioning, and the network id is
        // rewritten on the posted object.
        Air.deliver(Air.advert(ADDRESS, record(HOME)));
        Air.await(() -> moved.get() != null);
        assertSame(light, moved.get());
        assertEquals(HOME, light.getNetworkId());

        // Already there: emitted as it is, and nothing is advertised.
        before = Air.lastAdvertisedData();
        assertSame(light, Air.first(handler.provisionDevice(context, HOME, light)));
        Air.pause(200);
        assertSame(before, Air.lastAdvertisedData());
    }

    @Test
    public void afterShutdownProvisionErrors() {
        Air.deliver(Air.advert(ADDRESS, record(FACTORY)));
        board.shutdown(context);
        // found.get(0) is the light posted by the factory advert; provisioning it after shutdown
        // fails with this message.
        assertEquals("handler shutdown...", Air.errorOf(handler.provisionDevice(context, HOME, found.get(0))));
    }
}
