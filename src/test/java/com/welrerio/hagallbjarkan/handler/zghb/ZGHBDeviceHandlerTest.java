/*
 * Tests the handler that connects to listed ZG lights by their advertised MAC and exchanges
 * segmented frames over GATT, with ZGLight playing the peripheral. Setup delivers one advert for
 * MAC so the handler knows the light and posts it ONLINE before each test runs. request writes a
 * frame and emits the reply payload for the expected command, write emits whether every segment
 * was taken, and startOTA drives a three-step firmware update reported through OTACallback. The
 * tests also cover pausing, restarting and shutting down the handler, changing its MAC list, and
 * the ten-second offline check. Changes to the light's mtu, answer hook or write status act on
 * every later exchange in the same test.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;

import com.welrerio.hagallbjarkan.Air;
import com.welrerio.hagallbjarkan.ZGLight;
import com.welrerio.hagallbjarkan.core.DisBoard;
import com.welrerio.hagallbjarkan.device.Status;
import com.welrerio.hagallbjarkan.device.ZGHBDevice;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;
import com.welrerio.hagallbjarkan.utils.CrcUtils;

import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ZGHBDeviceHandlerTest {

    /**
     * The advertised MAC, written without colons; it is distinct from the Bluetooth address of the
     * device below.
     */
    private static final String MAC = "112233445566";

    private final Context context = Air.on();
    private final DisBoard board = new DisBoard();
    private final ZGHBDeviceHandler handler = new ZGHBDeviceHandler(Collections.singletonList(MAC), context);
    private final BluetoothDevice device = Air.adapter().getRemoteDevice("C0:00:00:00:00:01");
    private final ZGLight light = new ZGLight(device);
    private final Events events = new Events();

    public static class Events {
        public final List<Status> statuses = Collections.synchronizedList(new ArrayList<>());

        @Subscribe
        public void on(ZGHBDevice device) {
            statuses.add(device.isStatus());
        }
    }

    @Before
    public void start() {
        handler.addEvent(events);
        board.addHandler(handler);
        board.start(context, Throwable::printStackTrace);
        Air.deliver(Air.advert(device, Air.zgRecord(MAC, 0x44)));
    }

    @After
    public void shutdown() {
        board.shutdown(context);
    }

    @Test
    public void requestSendsSegmentedFramesAndEmitsTheReply() {
        assertEquals(Collections.singletonList(Status.ONLINE), events.statuses);
        // With MTU 24 the 30-byte payload goes out in two writes, as asserted below.
        light.mtu = 24;
        byte[] data = new byte[30];
        Arrays.fill(data, (byte) 7);
        byte[] reply = {1, 2, 3, 4, 5, 6};
        light.answer = (characteristic, value) -> {
            // Replies only on a written segment whose first byte has 0x80 set, once exactly one
            // complete frame has been collected.
            if (light.frames.size() == 1 && (value[0] & 0x80) != 0) {
                light.reply((byte) 0x81, reply, 8);
            }
        };

        // 0x81 is the command the handler waits for, and it matches the command of the light's
        // reply.
        assertArrayEquals(reply, (byte[]) Air.first(handler.request(MAC, (byte) 0x31, (byte) 0x81, data)));
        assertEquals(2, light.written.size());
        UpperTransportLayer sent = light.frames.get(0);
        assertEquals(0x31, sent.getCmdId());
        assertArrayEquals(data, sent.getPayload());
        // Connecting on demand posts the light as CONNECTED along the way.
        assertTrue(events.statuses.contains(Status.CONNECTED));
        // Notifications were switched on for the read characteristic, which the reply has to come
        // through.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, light.clientConfig(Service.SERVICE_UUID, Service.READ_UUID));

        assertEquals("Not found device.", Air.errorOf(handler.request("000000000000", (byte) 1, (byte) 1, data)));
    }

    @Test
    public void advertStructuresAreToldApartByTheirTypeByteAlone() {
        // The complete name "ZG1", then a TX power of 9 dBm, the name's type value.
        byte[] record = Arrays.copyOf(Air.zgRecord(MAC, 0x44), 42);
        System.arraycopy(Air.bytes(4, 0x09, 'Z', 'G', '1', 2, 0x0A, 9), 0, record, 34, 8);
        ZGHBDevice parsed = ZGHBDevice.newDevice(record, Air.advert(device, record));
        assertEquals("ZG1", parsed.getDeviceName());
        assertEquals(0x44, parsed.getProductId());
    }

    @Test
    public void writeEmitsWhetherTheLightTookEverySegment() {
        // A 600-byte payload takes three GATT writes yet arrives as one frame.
        assertEquals(true, Air.first(handler.write(MAC, (byte) 0x10, new byte[600])));
        assertEquals(3, light.written.size());
        assertEquals(600, light.frames.get(0).getPayload().length);

        // A refused write makes the handler emit false instead of an error.
        light.writeStatus = BluetoothGatt.GATT_FAILURE;
        assertEquals(false, Air.first(handler.write(MAC, (byte) 0x10, new byte[]{1})));
    }

    @Test
    public void macListPauseAndShutdown() {
        // While paused, write fails at once; start() makes it usable again.
        handler.pause();
        assertEquals("The handler has paused.", Air.errorOf(handler.write(MAC, (byte) 1, new byte[]{1})));
        handler.start();
        assertEquals(true, Air.first(handler.write(MAC, (byte) 1, new byte[]{1})));

        // Replacing the list drops MAC, and a fresh advert cannot bring it back while it is not
        // listed.
        handler.updateMacList(Collections.singletonList("AABBCCDDEEFF"));
        assertEquals("Not found device.", Air.errorOf(handler.write(MAC, (byte) 1, new byte[]{1})));
        Air.deliver(Air.advert(device, Air.zgRecord(MAC, 0x44)));
        assertEquals("Not found device.", Air.errorOf(handler.write(MAC, (byte) 1, new byte[]{1})));
        // Re-adding MAC is not enough by itself; an advert has to arrive again before the light is
        // posted ONLINE.
        handler.addMacAddress(MAC);
        events.statuses.clear();
        // Lights advertise again and again; one that comes while the handler is busy is passed over.
        Air.await(() -> {
            Air.deliver(Air.advert(device, Air.zgRecord(MAC, 0x44)));
            return events.statuses.contains(Status.ONLINE);
        });

        // Shutdown posts OFFLINE, and later writes fail with their own message.
        board.shutdown(context);
        Air.await(() -> events.statuses.contains(Status.OFFLINE));
        assertEquals("handler shutdown.", Air.errorOf(handler.write(MAC, (byte) 1, new byte[]{1})));
    }

    @Test
    public void deviceStatusCheckMarksASilentLightOffline() throws InterruptedException {
        // The light advertised in setup, so this first check adds nothing to the single ONLINE.
        handler.deviceStatusCheck();
        assertEquals(Collections.singletonList(Status.ONLINE), events.statuses);
        // Real time is slept here, 50 ms past the ten-second limit.
        Thread.sleep(10_050);
        handler.deviceStatusCheck();
        assertEquals(Status.OFFLINE, events.statuses.get(events.statuses.size() - 1));
    }

    /** Plays the light's side of a firmware update; step one answers with the given status. */
    private ByteArrayOutputStream otaLight(int stepOneStatus, List<String> steps) {
        ByteArrayOutputStream image = new ByteArrayOutputStream();
        light.mtu = 24;
        light.answer = (characteristic, value) -> {
            // Only writes to the OTA characteristic drive the update; other writes are ignored.
            if (!characteristic.equals(Service.OTA_WRITE_UUID)) {
                return;
            }
            int cmd = value[0];
            steps.add("cmd " + cmd);
            if (cmd == 1) {
                // The first byte is the status the test passes in, and 0 lets the update go on.
                light.notify(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID, new byte[]{(byte) stepOneStatus, 1, 0});
            } else if (cmd == 2) {
                // The first four bytes of a block write are a header, and the rest is image data
                // gathered for comparison.
                image.write(value, 4, value.length - 4);
                // The acknowledgement echoes header bytes 2 and 3 of the block it answers.
                light.notify(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID, new byte[]{0, 2, 5, value[2], value[3]});
            } else if (cmd == 3) {
                // Logs the bytes after the two-byte header, which hold the CRC.
                steps.add("crc " + Arrays.toString(Arrays.copyOfRange(value, 2, value.length)));
                light.notify(Service.OTA_SERVICE_UUID, Service.OTA_READ_UUID, new byte[]{0, 3, 0});
            }
        };
        return image;
    }

    /**
     * Keeps every callback in order: an Integer per progress report, "complete" at the end, or the
     * Throwable on failure.
     */
    private static class Progress implements OTACallback {
        final List<Object> calls = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onProgress(int progress) {
            calls.add(progress);
        }

        @Override
        public void onComplete() {
            calls.add("complete");
        }

        @Override
        public void onFailed(Throwable throwable) {
            calls.add(throwable);
        }
    }

    @Test
    public void startOtaSendsEveryBlockThenTheCrc() {
        List<String> steps = Collections.synchronizedList(new ArrayList<>());
        ByteArrayOutputStream received = otaLight(0, steps);
        // MTU 24 leaves 20 bytes a write and 16 of image a block: three full blocks and one of 5.
        byte[] image = new byte[53];
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) i;
        }
        Progress progress = new Progress();
        handler.startOTA(MAC, image, progress);
        Air.await(() -> progress.calls.contains("complete"));

        // Progress is reported before each of the four blocks as blocks sent over total: 0/4, 1/4,
        // 2/4 and 3/4 give 0, 25, 50 and 75.
        assertEquals(Arrays.asList(0, 25, 50, 75, "complete"), progress.calls);
        assertArrayEquals(image, received.toByteArray());
        // The CRC goes out big-endian over four bytes, shifting right by 24, 16, 8 and 0.
        int crc = CrcUtils.generateCRC(image, 2);
        assertEquals(Arrays.asList("cmd 1", "cmd 2", "cmd 2", "cmd 2", "cmd 2", "cmd 3",
                "crc " + Arrays.toString(new byte[]{(byte) (crc >> 24), (byte) (crc >> 16), (byte) (crc >> 8), (byte) crc})), steps);
    }

    @Test
    public void startOtaReportsThePercentOfBlocksPastOneHundred() {
        otaLight(0, new ArrayList<>());
        Progress progress = new Progress();
        // 120 blocks of 16 bytes.
        handler.startOTA(MAC, new byte[1920], progress);
        Air.await(() -> progress.calls.contains("complete"));
        // 120 progress reports plus "complete"; block 60 gives 60 * 100 / 120 = 50, and block 119
        // gives 11900 / 120, which truncates to 99.
        assertEquals(121, progress.calls.size());
        assertEquals(50, progress.calls.get(60));
        assertEquals(99, progress.calls.get(119));
    }

    @Test
    public void startOtaFailsWhenTheLightRefusesTheLink() {
        // The light refuses the connection, and startOTA runs on its own thread while the test
        // waits for the callback.
        light.refuse = true;
        Progress progress = new Progress();
        new Thread(() -> handler.startOTA(MAC, new byte[40], progress)).start();
        Air.await(() -> !progress.calls.isEmpty());
        // A refused link yields exactly one callback, DISCONNECT, with no progress before it.
        assertEquals(Collections.singletonList(OTAException.DISCONNECT), progress.calls);
        // The failed update leaves the handler free for the next write.
        light.refuse = false;
        assertEquals(true, Air.first(handler.write(MAC, (byte) 1, new byte[]{1})));
    }

    @Test
    public void startOtaFailsWhenStepOneIsRefused() {
        // Step-one status 1 makes the update fail with STEP_ONE_FAILED before any block is sent.
        otaLight(1, new ArrayList<>());
        Progress progress = new Progress();
        handler.startOTA(MAC, new byte[40], progress);
        Air.await(() -> !progress.calls.isEmpty());
        assertEquals(Collections.singletonList(OTAException.STEP_ONE_FAILED), progress.calls);

        Progress unknown = new Progress();
        // An unknown MAC reaches onFailed carrying the handler's usual "Not found device."
        // message.
        handler.startOTA("000000000000", new byte[40], unknown);
        Air.await(() -> !unknown.calls.isEmpty());
        assertEquals("Not found device.", ((Throwable) unknown.calls.get(0)).getMessage());

        // A failed GATT write during the update ends it with WRITE_FAILED.
        light.writeStatus = BluetoothGatt.GATT_FAILURE;
        Progress refused = new Progress();
        handler.startOTA(MAC, new byte[40], refused);
        Air.await(() -> !refused.calls.isEmpty());
        assertEquals(Collections.singletonList(OTAException.WRITE_FAILED), refused.calls);
    }
}
