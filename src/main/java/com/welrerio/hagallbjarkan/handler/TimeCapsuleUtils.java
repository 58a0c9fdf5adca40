/*
 * Keeps objects by key together with the time each was last stored or refreshed, so callers can
 * find entries that have gone idle. Every method holds the instance lock. putAndUpdate creates or
 * updates an entry, and refresh only renews its time. forEach visits entries idle for at least
 * idleMillis without removing them, so removal is left to remove or clear.
 */
package com.welrerio.hagallbjarkan.handler;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.HashMap;
import java.util.Map;

/**
 * 这是线程安全的
 * <p>
 * 请注意，用于存储对象的TimeCapsule只能由本对象创建
 * 防止在过期后，外部模块还在操作当前对象，导致的数据不一致
 */
public class TimeCapsuleUtils<K, T> {

    /**
     * Each key maps to a capsule holding the object and its last-touched time in milliseconds.
     */
    private final Map<K, TimeCapsule<T>> map = new HashMap<>();
    private final int idleMillis;

    public TimeCapsuleUtils(int idleMillis) {
        this.idleMillis = idleMillis;
    }

    /**
     * 存储这个胶囊，已存在则更新
     *
     * @param k 唯一性的key
     * @param t 创建或更新对象的回调
     */
    public T putAndUpdate(K k, CapsuleConsumer<T> t) {
        // The callback runs under the lock: accept updates an existing object in place and renews
        // its time, while get builds a new one only when the key is absent.
        synchronized (this) {
            TimeCapsule<T> timeCapsule = map.get(k);
            if (timeCapsule != null) {
                timeCapsule.setLastTime(System.currentTimeMillis());
                t.accept(timeCapsule.getObj());
                return timeCapsule.getObj();
            } else {
                T obj = t.get();
                timeCapsule = new TimeCapsule<>(System.currentTimeMillis(), obj);
                map.put(k, timeCapsule);
                return obj;
            }
        }
    }

    /**
     * 存储这个胶囊，直接存储的对象
     *
     * @param k 唯一性的key
     * @param t 存储的对象
     */
    public void put(K k, T t) {
        synchronized (this) {
            // Replaces any existing capsule for the key, which also resets its time.
            TimeCapsule<T> timeCapsule = new TimeCapsule<>(System.currentTimeMillis(), t);
            map.put(k, timeCapsule);
        }
    }


    /**
     * 更新对象的最后访问时间，该时间决定是否被 forEach 遍历
     *
     * @param k 唯一性的key
     */
    public void refresh(K k) {
        synchronized (this) {
            TimeCapsule<T> timeCapsule = map.get(k);
            if (timeCapsule == null) return;
            timeCapsule.setLastTime(System.currentTimeMillis());
        }
    }


    /**
     * 根据key获取对象
     *
     * @param k key
     * @return 返回key对应的对象，如果对象不存在，则返回null
     */
    public T fetch(K k) {
        synchronized (this) {
            TimeCapsule<T> timeCapsule = map.get(k);
            if (timeCapsule == null) {
                return null;
            } else return timeCapsule.getObj();
        }
    }

    /**
     * @param consumer 函数参数，index与T
     *                 两个参数，其中K为当前对象的key
     *                 T为当前胶囊的状态，包含上次访问时间，及其具体的对象
     *                 <p>
     *                 仅遍历距上次访问时间已达到idleMillis的对象，不会移除
     */
    public void forEach(BiConsumer<K, TimeCapsule<T>> consumer) {
        synchronized (this) {
            long currentTimeMillis = System.currentTimeMillis();
            for (Map.Entry<K, TimeCapsule<T>> t : map.entrySet()) {
                // With idleMillis 10000, an entry last touched at 1000 is visited by a call at
                // 11000 (difference 10000) but not by one at 10999.
                if (currentTimeMillis - t.getValue().getLastTime() >= idleMillis) {
                    // The consumer runs while the HashMap is being iterated, so adding or removing
                    // entries from inside it would break the iteration.
                    consumer.accept(t.getKey(), t.getValue());
                }
            }
        }
    }

    /**
     * 当前对象没有对最后访问时间进行计算 因此该方法将会遍历容器内的所有数据
     *
     * @param consumer 函数参数，index与T
     *                 两个参数，其中K为当前对象的key
     *                 T为当前胶囊的状态，包含上次访问时间，及其具体的对象
     */
    public void forEachAll(BiConsumer<K, TimeCapsule<T>> consumer) {
        synchronized (this) {
            for (Map.Entry<K, TimeCapsule<T>> t : map.entrySet()) {
                consumer.accept(t.getKey(), t.getValue());
            }
        }
    }

    /**
     * 根据当前的key进行移除
     *
     * @param k 容器数据key
     */
    public void remove(K k) {
        synchronized (this) {
            map.remove(k);
        }
    }

    /**
     * 清空map
     */
    public void clear() {
        synchronized (this) {
            map.clear();
        }
    }
}
