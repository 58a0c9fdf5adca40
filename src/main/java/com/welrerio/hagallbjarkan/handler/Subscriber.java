/*
 * Callback receiving an advertisement's opcode, its parameter bytes and the device it came from.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.device.BaseDevice;

public interface Subscriber {
    public void onArrival(int opCode, byte[] params, BaseDevice device);
}
