package com.welrerio.testing;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.StandardMessageCodec;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Plays Dart on the stand-in engine's messenger: sends on the Dart-to-Java channels and records
 * what arrives on the Java-to-Dart ones.
 */
public class Dart {

    public final BinaryMessenger messenger;

    public Dart(FlutterActivity activity) {
        messenger = activity.getFlutterEngine().getDartExecutor().getBinaryMessenger();
    }

    /** Records every message sent to Dart on this channel. */
    public List<Object> listen(String channel) {
        List<Object> messages = new ArrayList<>();
        new BasicMessageChannel<>(messenger, channel, new StandardMessageCodec()).setMessageHandler((message, reply) -> {
            messages.add(message);
            reply.reply(null);
        });
        return messages;
    }

    /** Sends a Pigeon message and returns the reply once the main looper has run. */
    public Object send(String channel, Object message) {
        AtomicReference<Object> reply = new AtomicReference<>();
        new BasicMessageChannel<>(messenger, channel, new StandardMessageCodec()).send(message, reply::set);
        idle();
        return reply.get();
    }

    /** Calls a method channel; the result is "notImplemented", an "error:code" or the value. */
    public AtomicReference<Object> invoke(String channel, String method, Object arguments) {
        AtomicReference<Object> result = new AtomicReference<>();
        new MethodChannel(messenger, channel).invokeMethod(method, arguments, new MethodChannel.Result() {
            @Override
            public void success(Object value) {
                result.set(value);
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                result.set("error:" + errorCode);
            }

            @Override
            public void notImplemented() {
                result.set("notImplemented");
            }
        });
        idle();
        return result;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
