/*
 * Runs a callback while holding one shared read-write lock, so many readers can run together while
 * a writer runs alone. The try variants give up at once when the lock is busy, skipping the
 * callback or returning the default. The other variants block until the lock is free. A null
 * callback still takes and releases the lock.
 */
package com.welrerio.hagallbjarkan.utils;

import androidx.core.util.Supplier;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockUtils {

    private final ReadWriteLock readWriteLock = new ReentrantReadWriteLock();


    /**
     * Does nothing if a writer holds the lock; the lock is released even if the runnable throws.
     */
    public void readTryLock(Runnable runnable) {
        Lock lock = readWriteLock.readLock();
        if (lock.tryLock()) {
            if (runnable == null) {
                lock.unlock();
                return;
            }
            try {
                runnable.run();
            } finally {
                lock.unlock();
            }
        }
    }

    public void writeTryLock(Runnable runnable) {
        Lock lock = readWriteLock.writeLock();
        if (lock.tryLock()) {
            if (runnable == null) {
                lock.unlock();
                return;
            }
            try {
                runnable.run();
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Returns defaultValue both when the lock is busy and when no supplier is given.
     */
    public <T> T readTryLock(Supplier<T> runnable, T defaultValue) {
        Lock lock = readWriteLock.readLock();
        if (lock.tryLock()) {
            if (runnable == null) {
                lock.unlock();
                return defaultValue;
            }
            try {
                return runnable.get();
            } finally {
                lock.unlock();
            }
        } else {
            return defaultValue;
        }
    }

    public <T> T writeTryLock(Supplier<T> runnable, T defaultValue) {
        Lock lock = readWriteLock.writeLock();
        // Fails while any reader holds the lock, the calling thread included, so a write attempt
        // nested inside a read callback returns the default.
        if (lock.tryLock()) {
            if (runnable == null) {
                lock.unlock();
                return defaultValue;
            }
            try {
                return runnable.get();
            } finally {
                lock.unlock();
            }
        } else {
            return defaultValue;
        }
    }


    /**
     * A thread already inside a read callback of this instance must not call this: the write lock
     * waits for all readers, its own included, and never returns.
     */
    public void writeLock(Runnable runnable) {
        Lock lock = readWriteLock.writeLock();
        try {
            lock.lock();
            if (runnable == null) {
                return;
            }
            runnable.run();
        } finally {
            lock.unlock();
        }
    }

    public void readLock(Runnable runnable) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            if (runnable == null) {
                return;
            }
            runnable.run();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns null, not a default, when no supplier is given.
     */
    public <T> T writeLock(Supplier<T> supplier) {
        Lock lock = readWriteLock.writeLock();
        try {
            lock.lock();
            if (supplier == null) {
                return null;
            }
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }


    public <T> T readLock(Supplier<T> supplier) {
        Lock lock = readWriteLock.readLock();
        try {
            lock.lock();
            if (supplier == null) {
                return null;
            }
            return supplier.get();
        } finally {
            lock.unlock();
        }
    }
}
