/*
 * Feeds each GATT notification into a per-connection decoder. Every decoded command is forwarded
 * to the handler's subscribers together with the device it came from.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.device.BaseDevice;
import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerDecoder;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.util.UUID;

public class ZGHBReceiveCallback implements ReceiveCallback {

    private final BaseDevice baseDevice;
    /**
     * The decoder is a field, so any state it keeps across notifications belongs to this callback
     * and its single connection.
     */
    private final LowerTransportLayerDecoder decoder = new LowerTransportLayerDecoder();
    private final BaseHandler handler;

    public ZGHBReceiveCallback(BaseDevice baseDevice, BaseHandler handler) {
        this.baseDevice = baseDevice;
        this.handler = handler;
    }

    @Override
    public void onCharacteristicChanged(UUID characteristic, byte[] data) {
        // The characteristic UUID is not checked, and a null from the decoder means nothing is
        // dispatched for this packet.
        UpperTransportLayer upperTransportLayer = decoder.getTransport(data);
        if (upperTransportLayer != null) {
            handler.postSubscriber(upperTransportLayer.getCmdId(), upperTransportLayer.getPayload(), baseDevice);
        }
    }

    @Override
    public void onCharacteristicRead(UUID characteristic, byte[] data) {

    }
}
