/*
 * Robolectric tests for the audio player plug-in. Dart reaches the plug-in through Pigeon channels
 * prefixed by API, and the plug-in reports back on channels prefixed by FLUTTER. Each test gets a
 * new activity and records state and position messages from the start. Robolectric's media player
 * plays only URLs that have registered media info, and time advances only when the main looper is
 * idled for a span. So play, seek, completion and position updates are checked against simulated
 * milliseconds. A content provider backs the media store, a shadow gives the visualizer a capture
 * range, and lifecycle tests check which activity's start and stop reach Dart.
 */
package com.welrerio.welrerio_audio_player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.audiofx.Visualizer;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welrerio.ble24gremote.MainActivity;
import com.welrerio.testing.Dart;

import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WelrerioAudioPlayerPluginTest {

    private static final String API = "dev.flutter.pigeon.LedWifiMusicApi.";
    /**
     * The plug-in reports state, position, visualizer and app-life changes on channels with this
     * prefix.
     */
    private static final String FLUTTER = "dev.flutter.pigeon.WifiFlutterMusicApi.";
    /**
     * Robolectric's player accepts this URL only after a test registers media info for it, and
     * nothing is fetched.
     */
    private static final String TRACK = "https://music.example/track.mp3";

    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    private final Dart dart = new Dart(controller.get());
    /**
     * These listeners are registered before any test step, so no early message is lost. Each
     * answers every message with null.
     */
    private final List<Object> states = dart.listen(FLUTTER + "onPlayerStateChanged");
    private final List<Object> positions = dart.listen(FLUTTER + "onMusicPositionUpdate");

    @After
    public void tearDown() {
        // Destroying the activity makes the engine detach every plug-in before the next test
        // builds its own.
        controller.pause().stop().destroy();
    }

    /**
     * Builds a map from alternating keys and values. An odd count throws
     * ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
     */
    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * State numbers are compared as Integer, while position and duration elsewhere arrive as Long,
     * following the codec's type for each value.
     */
    private static Map<String, Object> state(int audioState, String url) {
        return map("audioState", audioState, "url", url);
    }

    private Object setDataSource(String url, boolean enableFft) {
        return dart.send(API + "setDataSource", map("url", url, "enableFft", enableFft));
    }

    /**
     * Advances the main looper's clock, so the player's simulated time and any delayed messages
     * move forward by that many milliseconds.
     */
    private static void elapse(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playPauseSeekCompleteAndRelease() {
        // Both listeners are registered before any playback, because the later assertions expect
        // their messages from the first play on.
        dart.send(API + "registerStateChangedListener", null);
        dart.send(API + "registerPositionListener", null);
        // No media info exists for this URL, so the test expects setDataSource to report isSuccess
        // false.
        assertEquals(map("result", map("isSuccess", false)), setDataSource("https://music.example/missing.mp3", false));
        // A 3000 ms track that prepares with no delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(3000, 0));
        assertEquals(map("result", map("isSuccess", true)), setDataSource(TRACK, false));

        dart.send(API + "play", null);
        assertEquals(state(0, ""), states.get(0));
        // The first position update comes at play, at 0 of 3000 ms.
        assertEquals(map("position", 0L, "duration", 3000L), positions.get(0));
        elapse(1100);
        // Two more updates follow the first within 1100 ms, three in all.
        assertEquals(3, positions.size());

        // The seek leaves the player at 1000 ms, and getCurrentPosition reports that as Longs in a
        // result map.
        dart.send(API + "seekTo", map("position", 1000, "duration", 3000));
        assertEquals(map("result", map("position", 1000L, "duration", 3000L)), dart.send(API + "getCurrentPosition", null));

        dart.send(API + "pause", null);
        assertEquals(state(1, ""), states.get(1));
        // No position updates are sent while the player is paused, even across 2000 ms.
        int count = positions.size();
        elapse(2000);
        assertEquals(count, positions.size());

        dart.send(API + "play", null);
        // Resumed at 1000 ms, the 3000 ms track ends after 2000 ms, so 2500 ms covers completion.
        // Completion reports position 0 and state 2 carrying the URL.
        elapse(2500);
        assertEquals(map("position", 0L, "duration", 3000L), positions.get(positions.size() - 1));
        assertEquals(state(2, TRACK), states.get(states.size() - 1));
        count = positions.size();
        // Position updates stop after completion.
        elapse(1000);
        assertEquals(count, positions.size());

        dart.send(API + "release", null);
        // Release reports state 3 with an empty URL.
        assertEquals(state(3, ""), states.get(states.size() - 1));
    }

    /** Stands in for the phone's media store: three tracks, and each track's file. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * These are static so the test can reach the provider instance that Robolectric creates.
         * They hold the last cursor returned and the last descriptor opened.
         */
        static Cursor lastCursor;
        static ParcelFileDescriptor lastDescriptor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Audio.AudioColumns._ID, MediaStore.Audio.AudioColumns.TITLE,
                    MediaStore.Audio.AudioColumns.ARTIST, MediaStore.Audio.AudioColumns.ALBUM, MediaStore.Audio.AudioColumns.SIZE,
                    MediaStore.Audio.AudioColumns.DURATION, MediaStore.Audio.Media.DISPLAY_NAME});
            // The artist reads <unknown> here, and the test expects the plug-in to show Unknown
            // Artist.
            cursor.addRow(new Object[]{7, "Night", "<unknown>", "Album", 1000, 3000, "night.mp3"});
            // This row, with size 10 and duration 0, is the one missing from the two tracks the
            // test expects.
            cursor.addRow(new Object[]{8, "Silence", "Someone", "Album", 10, 0, "silence.mp3"});
            // A display name with two dots checks that only the last extension is cut, which gives
            // tune.v2.
            cursor.addRow(new Object[]{9, "Tune", "Singer", "Album", 2000, 4000, "tune.v2.flac"});
            lastCursor = cursor;
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            try {
                // Each open makes a new empty temp file. The media info registered next is keyed
                // by this descriptor with the given offset and length, so the player gets its
                // duration from that info.
                ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(File.createTempFile("track", ".mp3"), ParcelFileDescriptor.MODE_READ_ONLY);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(descriptor.getFileDescriptor(), 0, 0x7ffffffffffffffL),
                        new ShadowMediaPlayer.MediaInfo(3000, 0));
                lastDescriptor = descriptor;
                return descriptor;
            } catch (IOException e) {
                // The IOException from createTempFile is rethrown as FileNotFoundException, the
                // only checked exception that openFile may throw.
                throw new FileNotFoundException(e.getMessage());
            }
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    public void getMusicsListsTheMediaStoreAndItsUrlsPlay() {
        // Registers the provider under the media store authority, so the plug-in's queries and
        // file opens reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Map<String, Object> reply = (Map<String, Object>) dart.send(API + "getMusics", null);
        List<Object> musics = (List<Object>) ((Map<String, Object>) reply.get("result")).get("musicsJson");
        assertEquals(2, musics.size());
        JsonObject night = JsonParser.parseString((String) musics.get(0)).getAsJsonObject();
        assertEquals("Unknown Artist", night.get("singer").getAsString());
        // Each url is the external audio content URI followed by the row's id, 7 here.
        assertEquals("content://media/external/audio/media/7", night.get("url").getAsString());
        assertEquals("night", night.get("name").getAsString());
        assertEquals(3000, night.get("duration").getAsLong());
        JsonObject tune = JsonParser.parseString((String) musics.get(1)).getAsJsonObject();
        assertEquals("Singer", tune.get("singer").getAsString());
        assertEquals("tune.v2", tune.get("name").getAsString());
        // The plug-in is expected to close the cursor it queried.
        assertTrue(MediaStoreProvider.lastCursor.isClosed());

        dart.send(API + "registerStateChangedListener", null);
        // A content URL makes the player open the file through the provider. openFile registered
        // media info for that descriptor, so the call succeeds.
        assertEquals(map("result", map("isSuccess", true)), setDataSource(night.get("url").getAsString(), false));
        // The player keeps its own copy of the file descriptor.
        assertFalse(MediaStoreProvider.lastDescriptor.getFileDescriptor().valid());
        dart.send(API + "play", null);
        assertEquals(state(0, ""), states.get(0));
    }

    /** Robolectric's visualizer answers no capture size range; a phone's gives one. */
    @Implements(Visualizer.class)
    public static class CaptureRangeShadowVisualizer extends ShadowVisualizer {
        @Implementation
        protected static int[] getCaptureSizeRange() {
            // Android's getCaptureSizeRange gives the smallest and largest capture size, here 128
            // and 1024.
            return new int[]{128, 1024};
        }
    }

    @Test
    @Config(shadows = CaptureRangeShadowVisualizer.class)
    public void visualizerSendsLevelsAndFft() {
        List<Object> values = dart.listen(FLUTTER + "onVisualizerChange");
        List<Object> ffts = dart.listen(FLUTTER + "onVisualizerFftChange");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(3000, 0));
        dart.send(API + "registerVisualizerListener", null);
        // With enableFft true the plug-in also sends FFT data, which is checked below on
        // onVisualizerFftChange.
        setDataSource(TRACK, true);
        dart.send(API + "play", null);

        Object plugin = controller.get().getFlutterEngine().getPlugins().get(WelrerioAudioPlayerPlugin.class);
        // The visualizer is read from the plug-in's private field mVisualizer, so renaming that
        // field breaks this test.
        Visualizer visualizer = ReflectionHelpers.getField(plugin, "mVisualizer");
        // The source copies from this array, so changing its bytes changes the next capture.
        byte[] wave = {10, 5};
        shadowOf(visualizer).setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                System.arraycopy(wave, 0, waveform, 0, wave.length);
                return Visualizer.SUCCESS;
            }

            @Override
            public int getFft(byte[] fft) {
                // Only the first two FFT bytes are set, and only those are checked.
                fft[0] = 4;
                fft[1] = 2;
                return Visualizer.SUCCESS;
            }
        });
        // 10 * 10 + 5 * 5 = 125 is 49 of 100; the same reading again is held back.
        shadowOf(visualizer).triggerDataCapture();
        shadowOf(visualizer).triggerDataCapture();
        // This is a new reading: 15 * 15 + 0 * 0 = 225, expected as 88. Both expected levels fit
        // the sum times 100 / 255, rounded down.
        wave[0] = 15;
        wave[1] = 0;
        shadowOf(visualizer).triggerDataCapture();
        // Messages from the captures are posted to the main looper and reach the listeners only
        // once it runs.
        Dart.idle();
        assertEquals(Arrays.asList(map("value", 49L), map("value", 88L)), values);
        byte[] fft = (byte[]) ((Map<?, ?>) ffts.get(0)).get("fft");
        // Unlike the levels, FFT data is sent at each of the three captures, whether repeated or
        // not.
        assertEquals(3, ffts.size());
        assertArrayEquals(new byte[]{4, 2}, Arrays.copyOf(fft, 2));
    }

    @Test
    public void appStartAndStopReachDartOnlyWhilePlaying() {
        List<Object> life = dart.listen(FLUTTER + "onAppLifeChanged");
        // A 30000 ms track keeps playing through the lifecycle steps below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK), new ShadowMediaPlayer.MediaInfo(30000, 0));
        setDataSource(TRACK, false);
        // Stopping and restarting before play sends nothing to Dart.
        controller.pause().stop();
        controller.restart().resume();
        Dart.idle();
        assertTrue(life.isEmpty());

        dart.send(API + "play", null);
        controller.pause().stop();
        controller.restart().resume();
        Dart.idle();
        // While the track plays, stop reports lifeState 1 and the restart reports lifeState 0, in
        // that order.
        assertEquals(Arrays.asList(map("lifeState", 1), map("lifeState", 0)), life);

        // After a configuration change the plug-in follows the new activity.
        WelrerioAudioPlayerPlugin plugin = (WelrerioAudioPlayerPlugin) controller.get().getFlutterEngine().getPlugins().get(WelrerioAudioPlayerPlugin.class);
        ActivityController<MainActivity> next = Robolectric.buildActivity(MainActivity.class).setup();
        plugin.onDetachedFromActivityForConfigChanges();
        // From here the old controller's stop and start must not be reported.
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding(next.get()));
        // Added to a started activity, the plug-in hears its start at once.
        Dart.idle();
        // Clears the start heard on reattaching, so only later events are checked.
        life.clear();
        controller.pause().stop();
        controller.restart().resume();
        next.pause().stop();
        Dart.idle();
        // Only the stop of next is reported, and the old activity's cycle is ignored.
        assertEquals(Arrays.asList(map("lifeState", 1)), life);
        // tearDown ends only the first controller, so next is destroyed here.
        next.destroy();
    }
}
