/*
 * Pairs a fixed object with a changeable last-access time. The setter and constructor are
 * package-private, so only code in this package can create a capsule or refresh its time.
 */
package com.welrerio.hagallbjarkan.handler;

/**
 * 时间胶囊：存储的对象及其最后访问时间，只能由 {@link TimeCapsuleUtils} 创建
 */
public class TimeCapsule<T> {

    private long lastTime;
    private final T obj;

    TimeCapsule(long lastTime, T obj) {
        this.lastTime = lastTime;
        this.obj = obj;
    }

    public T getObj() {
        return obj;
    }

    public long getLastTime() {
        return lastTime;
    }

    void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
