/*
 * Defines the wire format between this plugin and Dart over StandardMessageCodec. Enums travel as
 * integer indexes, and each data class turns into a string-keyed map with toMap or is rebuilt with
 * fromMap. LedWifiMicApi.setup opens one channel per incoming call, runs the matching method, and
 * replies with a map holding either "result" or "error". WifiFlutterMicApi goes the other way,
 * sending one map per call on a fresh channel and ignoring what Dart answers.
 */
package com.welrerio.welrerio_microphone.plugin;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Messages {

    /**
     * Sent as its index inside PlayerStateMessage, and decoded by position in values(), so the
     * indexes must match declaration order.
     */
    public enum PlayerState {
        start(0),
        stop(1);

        /**
         * The integer that goes on the wire in place of the constant.
         */
        private int index;

        PlayerState(final int index) {
            this.index = index;
        }
    }

    public enum LifeState {
        start(0),
        stop(1);

        /**
         * Same wire role as PlayerState's index; fromMap again relies on it matching declaration
         * order.
         */
        private int index;

        LifeState(final int index) {
            this.index = index;
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class MicIOSData {
        /**
         * Nullable; stays null when the map has no "light" entry.
         */
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        /**
         * Left as the list the codec decoded, with element types unchecked.
         */
        private List<Object> fft;

        public List<Object> getFft() {
            return fft;
        }

        public void setFft(List<Object> setterArg) {
            this.fft = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            toMapResult.put("fft", fft);
            return toMapResult;
        }

        static MicIOSData fromMap(Map<String, Object> map) {
            MicIOSData fromMapResult = new MicIOSData();
            Object light = map.get("light");
            // StandardMessageCodec decodes small whole numbers as Integer and larger ones as Long,
            // so both are accepted and widened to Long. Any other type fails the cast.
            fromMapResult.light = light == null ? null : Long.valueOf(light instanceof Integer ? (Integer) light : (Long) light);
            Object fft = map.get("fft");
            // Unchecked cast: a non-list value fails here, but wrong element types only fail
            // later, where they are read.
            fromMapResult.fft = (List<Object>) fft;
            return fromMapResult;
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class SensitivityRate {
        private Long value;

        public Long getValue() {
            return value;
        }

        public void setValue(Long setterArg) {
            this.value = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("value", value);
            return toMapResult;
        }

        static SensitivityRate fromMap(Map<String, Object> map) {
            SensitivityRate fromMapResult = new SensitivityRate();
            Object value = map.get("value");
            // Same Integer-or-Long widening as for light; an absent key yields null, which
            // setSensitivityRate cannot parse.
            fromMapResult.value = value == null ? null : Long.valueOf(value instanceof Integer ? (Integer) value : (Long) value);
            return fromMapResult;
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class AppLifeStateMessage {
        private LifeState lifeState;

        public LifeState getLifeState() {
            return lifeState;
        }

        public void setLifeState(LifeState setterArg) {
            this.lifeState = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // A null lifeState throws here, since only its index is written.
            toMapResult.put("lifeState", lifeState.index);
            return toMapResult;
        }

        static AppLifeStateMessage fromMap(Map<String, Object> map) {
            AppLifeStateMessage fromMapResult = new AppLifeStateMessage();
            Object lifeState = map.get("lifeState");
            // The index picks the constant by position. A missing key throws on unboxing, and an
            // index other than 0 or 1 throws out of bounds.
            fromMapResult.lifeState = LifeState.values()[(int) lifeState];
            return fromMapResult;
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class PlayerStateMessage {
        private PlayerState micState;

        public PlayerState getMicState() {
            return micState;
        }

        public void setMicState(PlayerState setterArg) {
            this.micState = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            // As with lifeState, micState must be set before sending.
            toMapResult.put("micState", micState.index);
            return toMapResult;
        }

        static PlayerStateMessage fromMap(Map<String, Object> map) {
            PlayerStateMessage fromMapResult = new PlayerStateMessage();
            Object micState = map.get("micState");
            // Same positional lookup as AppLifeStateMessage; only 0 or 1 decodes.
            fromMapResult.micState = PlayerState.values()[(int) micState];
            return fromMapResult;
        }
    }

    /**
     * Generated class from Pigeon that represents data sent in messages.
     */
    public static class MicData {
        private Long light;

        public Long getLight() {
            return light;
        }

        public void setLight(Long setterArg) {
            this.light = setterArg;
        }

        private byte[] fft;

        public byte[] getFft() {
            return fft;
        }

        public void setFft(byte[] setterArg) {
            this.fft = setterArg;
        }

        Map<String, Object> toMap() {
            Map<String, Object> toMapResult = new HashMap<>();
            toMapResult.put("light", light);
            // The codec sends a byte[] to Dart as a Uint8List; an empty array still arrives as an
            // empty list, which stop relies on.
            toMapResult.put("fft", fft);
            return toMapResult;
        }

        static MicData fromMap(Map<String, Object> map) {
            MicData fromMapResult = new MicData();
            Object light = map.get("light");
            fromMapResult.light = light == null ? null : Long.valueOf(light instanceof Integer ? (Integer) light : (Long) light);
            Object fft = map.get("fft");
            // Expects the codec to have decoded a byte[]; any other type fails the cast.
            fromMapResult.fft = (byte[]) fft;
            return fromMapResult;
        }
    }
    /**
     * Builds the error entry returned to Dart: "message" is the throwable's toString, "code" is
     * its simple class name, and "details" is always null.
     */
    private static Map<String, Object> wrapError(Throwable exception) {
        Map<String, Object> errorMap = new HashMap<>();
        errorMap.put("message", exception.toString());
        errorMap.put("code", exception.getClass().getSimpleName());
        errorMap.put("details", null);
        return errorMap;
    }

    /**
     * Generated interface from Pigeon that represents a handler of messages from Flutter.
     */
    public interface LedWifiMicApi {

        void start();

        void startForOriginFft();

        void stop();

        void setSensitivityRate(SensitivityRate arg);

        /** Sets up an instance of `LedWifiMicApi` to handle messages through the `binaryMessenger`. */
        static void setup(BinaryMessenger binaryMessenger, LedWifiMicApi api) {
            {
                // The channel name must match the one Dart uses for the same call, or the message
                // is never delivered.
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.start", new StandardMessageCodec());
                if (api != null) {
                    // The incoming message is ignored, because start takes no argument.
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.start();
                                    wrapped.put("result", null);
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    // A null api clears the handler, so later calls on this channel get no answer
                    // from this side.
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.LedWifiMicApi.startForOriginFft",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.startForOriginFft();
                                    wrapped.put("result", null);
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger, "dev.flutter.pigeon.LedWifiMicApi.stop", new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    api.stop();
                                    wrapped.put("result", null);
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
            {
                BasicMessageChannel<Object> channel =
                        new BasicMessageChannel<>(
                                binaryMessenger,
                                "dev.flutter.pigeon.LedWifiMicApi.setSensitivityRate",
                                new StandardMessageCodec());
                if (api != null) {
                    channel.setMessageHandler(
                            (message, reply) -> {
                                Map<String, Object> wrapped = new HashMap<>();
                                try {
                                    // The raw message is assumed to be a map; a null message fails
                                    // inside fromMap, and that is returned as an error.
                                    api.setSensitivityRate(SensitivityRate.fromMap((Map) message));
                                    wrapped.put("result", null);
                                } catch (Error | RuntimeException exception) {
                                    wrapped.put("error", wrapError(exception));
                                }
                                reply.reply(wrapped);
                            });
                } else {
                    channel.setMessageHandler(null);
                }
            }
        }
    }

    /**
     * Generated class from Pigeon that represents Flutter messages that can be called from Java.
     */
    public static class WifiFlutterMicApi {
        /**
         * Each send builds a new channel on this messenger; the instance keeps no other state.
         */
        private final BinaryMessenger binaryMessenger;

        public WifiFlutterMicApi(BinaryMessenger argBinaryMessenger) {
            this.binaryMessenger = argBinaryMessenger;
        }

        /** Public interface for sending reply. */
        public interface Reply<T> {
            /**
             * Called once per send, when Dart answers.
             */
            void reply(T reply);
        }

        public void onMicIOSDataUpdate(MicIOSData updateArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMicApi.onMicIOSDataUpdate",
                            new StandardMessageCodec());
            channel.send(
                    updateArg.toMap(),
                    channelReply -> {
                        // Whatever Dart replied is discarded; the callback always gets null.
                        callback.reply(null);
                    });
        }

        public void onMicDataUpdate(MicData updateArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMicApi.onMicDataUpdate",
                            new StandardMessageCodec());
            channel.send(
                    updateArg.toMap(),
                    channelReply -> {
                        // The plugin passes empty callbacks, so these sends are fire-and-forget.
                        callback.reply(null);
                    });
        }

        public void onMicStateChanged(PlayerStateMessage playerStateMessageArg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMicApi.onMicStateChanged",
                            new StandardMessageCodec());
            channel.send(
                    playerStateMessageArg.toMap(),
                    channelReply -> {
                        callback.reply(null);
                    });
        }

        public void onAppLifeChanged(AppLifeStateMessage arg, Reply<Void> callback) {
            BasicMessageChannel<Object> channel =
                    new BasicMessageChannel<>(
                            binaryMessenger,
                            "dev.flutter.pigeon.WifiFlutterMicApi.onAppLifeChanged",
                            new StandardMessageCodec());
            channel.send(
                    arg.toMap(),
                    channelReply -> {
                        // Same discarding of the reply as the other sends.
                        callback.reply(null);
                    });
        }
    }
}
