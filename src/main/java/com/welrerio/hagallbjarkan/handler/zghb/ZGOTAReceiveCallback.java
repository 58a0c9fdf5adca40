/*
 * Decodes notifications from the OTA read characteristic into OTAResponse values and completes
 * whichever ResultFuture is currently set. Notifications from other characteristics, and data that
 * decodes to null, are ignored.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import com.welrerio.hagallbjarkan.gatt.ReceiveCallback;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAResponse;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.UUID;

public class ZGOTAReceiveCallback implements ReceiveCallback {

    private ResultFuture<OTAResponse> resultFuture;

    /**
     * Swapping in a new future lets each OTA request wait on its own response, and it must be set
     * before a matching notification is decoded.
     */
    public void setResultFuture(ResultFuture<OTAResponse> resultFuture) {
        this.resultFuture = resultFuture;
    }

    @Override
    public void onCharacteristicChanged(UUID characteristic, byte[] data) {
        if (characteristic.equals(Service.OTA_READ_UUID)) {
            OTAResponse response = OTAProtocol.decoder(data);
            if (response != null) {
                resultFuture.setValue(response);
            }
        }
    }

    @Override
    public void onCharacteristicRead(UUID characteristic, byte[] data) {

    }
}
