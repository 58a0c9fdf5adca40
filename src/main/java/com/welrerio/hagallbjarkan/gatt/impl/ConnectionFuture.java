/*
 * Turns connection callbacks into a single boolean result. onConnected sets the shared
 * ResultFuture to true and onClose sets it to false; onConnecting and onDisconnected only log.
 * syncConnect returns the future's value, or false if getValue throws.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.util.Log;

import com.welrerio.hagallbjarkan.gatt.ConnectCallback;
import com.welrerio.hagallbjarkan.utils.ResultFuture;

import java.util.Objects;

public class ConnectionFuture implements ConnectCallback {

    private static final String TAG = ConnectionFuture.class.getName();

    private final ResultFuture<Boolean> future = new ResultFuture<>();

    @Override
    public void onConnecting() {
        Log.i(TAG, "onConnecting...");
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "onConnected.");
        future.setValue(true);
    }

    @Override
    public void onDisconnected() {
        Log.i(TAG, "onDisconnected.");
    }

    @Override
    public void onClose() {
        future.setValue(false);
    }

    /**
     * onDisconnected does not set the future, so a waiting caller gets its result only from
     * onConnected, onClose or an exception.
     */
    public boolean syncConnect() {
        try {
            return future.getValue();
        } catch (Throwable e) {
            Log.i(TAG, Objects.toString(e.getMessage()));
        }
        return false;
    }
}
