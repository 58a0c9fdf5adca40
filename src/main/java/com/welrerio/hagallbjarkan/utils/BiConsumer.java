/*
 * Two-argument consumer, declared as a plain interface.
 */
package com.welrerio.hagallbjarkan.utils;

public interface BiConsumer<K, V> {

    void accept(K k, V v);
}
