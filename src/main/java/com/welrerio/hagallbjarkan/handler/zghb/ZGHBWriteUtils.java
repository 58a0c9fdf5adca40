/*
 * Sends commands to a device over GATT. write wraps the payload in an upper transport layer frame,
 * splits it by the connection's MTU and sends each piece in order. writeOTA sends one unsplit
 * frame to the OTA characteristic.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.HBConnection;
import com.welrerio.hagallbjarkan.protocol.zgble.LowerTransportLayerEncoder;
import com.welrerio.hagallbjarkan.protocol.zgble.OTAProtocol;
import com.welrerio.hagallbjarkan.protocol.zgble.UpperTransportLayer;

import java.util.List;

public class ZGHBWriteUtils {

    private static final String TAG = ZGHBWriteUtils.class.getName();

    public static boolean write(byte type, byte cmdID, byte[] payload, HBConnection connection) {
        // The encoder sizes each chunk from the connection's current MTU, so the number of writes
        // depends on the MTU negotiated for this connection.
        List<byte[]> result = LowerTransportLayerEncoder.generator(UpperTransportLayer.createUpper(false, false, type, cmdID, payload), connection.getMtu());
        for (byte[] send : result) {

            // join blocks until this write completes, so the chunks go out strictly one after
            // another.
            Boolean writeResult = connection.write(Service.SERVICE_UUID, Service.WRITE_UUID, send).join();
            Log.i(TAG, " write " + writeResult);
            // Stops at the first null or false result, leaving any later chunks unsent. An empty
            // chunk list returns true without writing.
            if ( writeResult == null || !writeResult) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sent as a single write to the OTA characteristic, without MTU segmentation. A failed or null
     * result returns false.
     */
    public static boolean writeOTA(int opCode, byte[] payload, HBConnection connection) {
        byte[] data = OTAProtocol.create(opCode, payload);

        Boolean writeResult = connection.write(Service.OTA_SERVICE_UUID, Service.OTA_WRITE_UUID, data).join();

        return writeResult != null && writeResult;
    }
}
