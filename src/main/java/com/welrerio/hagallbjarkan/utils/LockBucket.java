/*
 * Maps string keys onto a fixed set of read-write locks, so equal keys always share a lock, while
 * unrelated keys may also collide.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

// 桶锁：按 key 的 hash 分配到固定数量的读写锁上
public class LockBucket {

    private final ReadWriteLock[] locks;

    /**
     * 默认 10 个
     *
     * @param size 桶锁数量
     */
    public LockBucket(int size) {
        if (size <= 0) {
            size = 10;
        }
        this.locks = new ReentrantReadWriteLock[size];
        for (int i = 0; i < size; i++) {
            locks[i] = new ReentrantReadWriteLock();
        }
    }

    private int getIndex(int hash) {
        // The unsigned shift clears the sign bit so the index is never negative: hash -1 becomes
        // 2147483647, which is index 7 with 10 locks.
        return (hash >>> 1) % locks.length;
    }


    public Lock fetchWriteLock(String key) {
        return locks[getIndex(key.hashCode())].writeLock();
    }

    public Lock fetchReadLock(String key) {
        return locks[getIndex(key.hashCode())].readLock();
    }
}
