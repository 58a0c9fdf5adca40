// Stand-in for the Flutter engine's io.flutter.plugin.common.BinaryMessenger: no Flutter engine is
// served here, so messages are routed by channel name inside this process (see DartExecutor).
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

public interface BinaryMessenger {

    /** Sends an encoded message on a channel; the callback gets the encoded reply, or null. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** A null handler removes the channel's handler. */
    void setMessageHandler(String channel, BinaryMessageHandler handler);

    interface BinaryReply {
        void reply(ByteBuffer reply);
    }

    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }
}
