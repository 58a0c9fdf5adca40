/*
 * The handler is built for one network and one allowed address, and the delivered advert carries
 * that network, so the light is announced through Printer. Writing to the light's mesh address
 * then produces a new advertisement, which is decoded again with the same network list.
 */
package com.welrerio.hagallbjarkan;

import android.bluetooth.le.AdvertiseData;
import android.content.Context;

import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.NonConnectHBDevice;
import com.welrerio.hagallbjarkan.handler.nonconnect.ZGNonConnectHBHandler;
import com.welrerio.hagallbjarkan.protocol.nonconnect.ProtocolAnalyser;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

/**
 * The README's library example: a DisBoard with a ZGNonConnectHBHandler hears one light's advert,
 * prints the light, sends it one command and prints what was advertised. Robolectric's Bluetooth
 * shadows stand in for the radio. Not part of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    /**
     * The same value goes into the handler's network list, the delivered advert's model and the
     * decoder, so all three agree.
     */
    private static final int NETWORK = 0x123456;
    private static final String ADDRESS = "D0:00:00:00:00:01";

    public static class Printer {
        @Subscribe
        public void on(NonConnectHBDevice light) {
            System.out.println("Light " + light.getMacAddress() + " " + light.isStatus() + ": mesh address " + light.getMeshAddress()
                    + ", product " + light.getProductId() + ", firmware " + light.getFirmwareId() + ", network " + Integer.toHexString(light.getNetworkId()));
        }
    }

    @Test
    public void example() {
        Context context = Air.on();
        List<Integer> networks = Collections.singletonList(NETWORK);
        ZGNonConnectHBHandler handler = new ZGNonConnectHBHandler(context, networks, Collections.singletonList(ADDRESS));
        handler.addEvent(new Printer());
        DisBoard board = new DisBoard();
        board.addHandler(handler);
        board.start(context, Throwable::printStackTrace);

        // opCode 0x01, network NETWORK, mac 0x0102, product 0x123, firmware 5. The write below
        // addresses that same 0x0102.
        Air.deliver(Air.advert(ADDRESS, Air.nonConnectRecord(Air.model(0x01, NETWORK, 0x0102, 0x123, 5))));

        // Air.awaitAdvertised waits for a different AdvertiseData object, so the current one is
        // saved before writing.
        AdvertiseData before = Air.lastAdvertisedData();
        handler.write(NETWORK, ADDRESS, 0x0102, (byte) 0x11, new byte[]{1, 2});
        Air.awaitAdvertised(before);
        System.out.println("Advertised: " + Air.lastAdvertisedData().getServiceUuids());
        // The advertised UUIDs are turned back into the record bytes that ProtocolAnalyser
        // decodes.
        System.out.println("  decoded: " + ProtocolAnalyser.decoderAdvModel(Air.uuidRecord(Air.lastAdvertised()), networks));
        board.shutdown(context);
    }
}
