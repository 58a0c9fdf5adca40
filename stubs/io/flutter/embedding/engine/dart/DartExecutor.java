// Stand-in for the Flutter engine's io.flutter.embedding.engine.dart.DartExecutor: no Dart runs
// here, so its messenger routes each message by channel name to the handler registered for that
// name in this process. Whoever plays Dart registers handlers for the Java-to-Dart channels and
// sends on the Dart-to-Java ones. Messages are handed over on the main looper, as the engine does.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;

import io.flutter.plugin.common.BinaryMessenger;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {

    private final Map<String, BinaryMessageHandler> handlers = new ConcurrentHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    /** The channel names that have a handler now. */
    public Set<String> getRegisteredChannels() {
        return new TreeSet<>(handlers.keySet());
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        mainHandler.post(() -> {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) {
                // Nobody listens on this channel: the sender gets an empty reply.
                if (callback != null) {
                    callback.reply(null);
                }
                return;
            }
            handler.onMessage(message, reply -> {
                if (callback != null) {
                    callback.reply(reply);
                }
            });
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }
}
