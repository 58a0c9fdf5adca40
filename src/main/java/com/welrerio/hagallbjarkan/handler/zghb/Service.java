/*
 * Holds the fixed Bluetooth GATT UUIDs: a main service with write and read characteristics, and a
 * separate OTA service with its own write and read pair.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

import java.util.UUID;

public class Service {
    public final static UUID SERVICE_UUID = UUID.fromString("0000ffff-0000-1000-8000-00805f9b34fb");
    public final static UUID WRITE_UUID = UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb");
    public final static UUID READ_UUID = UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb");

    /**
     * UUID.fromString accepts the mixed-case hex digit, so this parses like the lowercase form.
     */
    public final static UUID OTA_SERVICE_UUID = UUID.fromString("0000fffE-0000-1000-8000-00805f9b34fb");
    public final static UUID OTA_WRITE_UUID = UUID.fromString("0000ff03-0000-1000-8000-00805f9b34fb");
    public final static UUID OTA_READ_UUID = UUID.fromString("0000ff04-0000-1000-8000-00805f9b34fb");
}
