/*
 * Listener that gets OTA progress as an int, then completion or failure.
 */
package com.welrerio.hagallbjarkan.handler.zghb;

/**
 * {@link ZGHBDeviceHandler#startOTA} 的进度回调，在主线程回调完成与失败
 */
public interface OTACallback {

    void onProgress(int progress);

    void onComplete();

    void onFailed(Throwable throwable);
}
