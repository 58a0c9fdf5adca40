/*
 * Robolectric tests for the microphone plug-in, whose recorder runs off the main thread. A shadow
 * AudioRecord source fills every read with one 16-bit sample, counts reads and can fail on demand.
 * Meanwhile the test thread idles the main looper to deliver frames posted to Dart. Fields shared
 * with the recorder thread are volatile, so the next read sees changes made in the test. Tests
 * poll with short sleeps and bounded loops, because the number of reads between steps depends on
 * thread timing.
 */
package com.welrerio.welrerio_microphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.testing.Dart;
import com.welrerio.welrerio_microphone.plugin.MicrophoneInput;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WelrerioMicrophonePluginTest {

    private static final String API = "dev.flutter.pigeon.LedWifiMicApi.";
    private static final String FLUTTER = "dev.flutter.pigeon.WifiFlutterMicApi.";

    /** Every sample the microphone reads, little-endian 16 bit. */
    private volatile short sample = 100;
    /**
     * Counts successful reads across restarts, and awaitReads waits on it. Only the recorder
     * thread increments it.
     */
    private volatile int reads;
    /**
     * When set, each read fills the buffer and then throws.
     */
    private volatile boolean failing;

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final Dart dart = new Dart(controller.get());
    private final List<Object> states = dart.listen(FLUTTER + "onMicStateChanged");
    private final List<Object> frames = dart.listen(FLUTTER + "onMicDataUpdate");
    /**
     * lifeState messages arrive on this channel, and only the lifecycle tests check them.
     */
    private final List<Object> life = dart.listen(FLUTTER + "onAppLifeChanged");

    @Before
    public void feedTheMicrophone() {
        // The provider applies to every AudioRecord that Robolectric creates, including those made
        // on a later start.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                // Writes each sample low byte first. An odd trailing byte is left untouched.
                for (int i = offsetInBytes; i + 1 < offsetInBytes + sizeInBytes; i += 2) {
                    audioData[i] = (byte) sample;
                    audioData[i + 1] = (byte) (sample >> 8);
                }
                if (failing) {
                    throw new IllegalStateException("the microphone is taken");
                }
                try {
                    // A 5 ms pause per read keeps the recorder thread from flooding the main
                    // looper with frames.
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that code above the read can still see the
                    // interrupt.
                    Thread.currentThread().interrupt();
                }
                reads++;
                return sizeInBytes;
            }
        });
    }

    @After
    public void tearDown() {
        // Destroying the activity detaches the engine's plug-ins before the next test builds its
        // own.
        controller.pause().stop().destroy();
    }

    /** Waits for the next frame whose first fft byte is the given one. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> nextFrame(int firstFft) {
        // Polls for up to 500 rounds of about 10 ms each, idling the main looper every round so
        // frames posted by the recorder thread reach the listener. seen skips frames already
        // checked. The first fft byte is compared as a signed byte, so 205 matches -51.
        for (int seen = frames.size(), i = 0; i < 500; i++) {
            Dart.idle();
            for (; seen < frames.size(); seen++) {
                Map<String, Object> frame = (Map<String, Object>) frames.get(seen);
                if (((byte[]) frame.get("fft"))[0] == (byte) firstFft) {
                    return frame;
                }
            }
            sleep();
        }
        throw new AssertionError("no frame");
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void startSendsLevelsAndStopSendsAnEmptyLastFrame() {
        assertEquals(Collections.singletonMap("result", null), dart.send(API + "start", null));
        assertEquals(Collections.singletonMap("micState", 0), states.get(0));

        // 100 maps onto (100 + 32768) / 65535 * 255 = 127.8, kept as 127; 20000 onto 205.
        Map<String, Object> quiet = nextFrame(127);
        // A level frame also carries more than one fft byte.
        assertTrue(((byte[]) quiet.get("fft")).length > 1);

        sample = 20000;
        // The test expects the loud sample to give light 100 and the quiet one light 0.
        assertEquals(100L, nextFrame(205).get("light"));
        sample = 100;
        assertEquals(0L, nextFrame(127).get("light"));

        // A second start restarts the recording.
        dart.send(API + "start", null);
        // Both starts report micState 0, with no stop state between them.
        assertEquals(Arrays.asList(Collections.singletonMap("micState", 0), Collections.singletonMap("micState", 0)), states);
        nextFrame(127);

        dart.send(API + "stop", null);
        // stop reports micState 1 and sends one last frame with light 0 and an empty fft.
        assertEquals(Collections.singletonMap("micState", 1), states.get(2));
        Map<String, Object> last = (Map<String, Object>) frames.get(frames.size() - 1);
        assertEquals(0L, last.get("light"));
        assertEquals(0, ((byte[]) last.get("fft")).length);
        int count = frames.size();
        // Five rounds of idling and sleeping show that no frame follows the last one.
        for (int i = 0; i < 5; i++) {
            Dart.idle();
            sleep();
        }
        assertEquals(count, frames.size());
    }

    /** Sleeps, leaving the main looper idle, until the microphone has read that often. */
    private void awaitReads(int count) {
        // Has no time limit and never idles the main looper, so frames pile up undelivered while
        // it waits.
        while (reads < count) {
            sleep();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void startForOriginFftSendsTheRecordedBytes() {
        // 0x1234 is written as 0x34 and then 0x12, and the assertions read these bytes back from
        // the first frame.
        sample = 0x1234;
        dart.send(API + "startForOriginFft", null);
        // The next frames are read before the main thread sends the first one.
        awaitReads(1);
        sample = 0x0101;
        // Waits for two reads of 0x0101 after the first read. The first frame is still expected to
        // carry the earlier bytes.
        awaitReads(reads + 2);
        Dart.idle();
        byte[] fft = (byte[]) ((Map<String, Object>) frames.get(0)).get("fft");
        assertEquals(0x34, fft[0]);
        assertEquals(0x12, fft[1]);
        // A later frame carries 0x01 first.
        nextFrame(0x01);
        dart.send(API + "stop", null);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sensitivityRateNeedsAValue() {
        // With a value in the map, the call answers an empty result.
        assertEquals(Collections.singletonMap("result", null), dart.send(API + "setSensitivityRate", Collections.singletonMap("value", 60)));
        Map<String, Object> reply = (Map<String, Object>) dart.send(API + "setSensitivityRate", Collections.emptyMap());
        Map<String, Object> error = (Map<String, Object>) reply.get("error");
        // A missing value is expected to give an error reply whose code is NullPointerException
        // and which carries a message.
        assertEquals("NullPointerException", error.get("code"));
        assertTrue(error.containsKey("message"));
    }

    @Test
    public void appStartAndStopReachDartOnlyWhileRecording() {
        // Before start, a stop and restart send nothing.
        controller.pause().stop();
        controller.restart().resume();
        Dart.idle();
        assertTrue(life.isEmpty());

        dart.send(API + "start", null);
        controller.pause().stop();
        controller.restart().resume();
        Dart.idle();
        // Stop comes after the lifecycle steps so the recording stays active through them.
        dart.send(API + "stop", null);
        assertEquals(Arrays.asList(Collections.singletonMap("lifeState", 1), Collections.singletonMap("lifeState", 0)), life);
    }

    @Test
    public void aRecorderThatFailsEndsTheRecordingSoTheNextStartRecords() {
        failing = true;
        // Uses MicrophoneInput directly with a frame consumer that drops frames, so no plug-in or
        // main looper is involved.
        MicrophoneInput input = new MicrophoneInput(frame -> {
        });
        input.start();
        // Waits up to 300 rounds of 10 ms for the failure to end the run.
        for (int i = 0; i < 300 && input.isRunning(); i++) {
            sleep();
        }
        assertFalse(input.isRunning());
        failing = false;
        input.start();
        // A new read shows that the second start records.
        awaitReads(reads + 1);
        input.stop();
    }

    @Test
    public void afterAConfigurationChangeTheNewActivityIsFollowed() {
        WelrerioMicrophonePlugin plugin = (WelrerioMicrophonePlugin) controller.get().getFlutterEngine().getPlugins().get(WelrerioMicrophonePlugin.class);
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        plugin.onDetachedFromActivityForConfigChanges();
        // After the reattach only next is followed. The old controller's stop and start are not
        // reported, and the stop of next gives the single lifeState 1.
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(next.get()));
        dart.send(API + "start", null);
        controller.pause().stop();
        controller.restart().resume();
        next.pause().stop();
        Dart.idle();
        dart.send(API + "stop", null);
        assertEquals(Collections.singletonList(Collections.singletonMap("lifeState", 1)), life);
        // tearDown destroys only the first controller.
        next.destroy();
    }
}
