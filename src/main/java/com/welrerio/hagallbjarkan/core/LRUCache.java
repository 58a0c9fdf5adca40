/*
 * Keeps up to capacity key/value pairs in most-recently-used order. When a new key arrives with
 * the cache full, it evicts the least recently used pair and passes it to a callback. A HashMap
 * maps keys to nodes for lookup, while a circular doubly linked list hung off the sentinel
 * headNode holds the order. headNode.next is the newest entry and headNode.prev the oldest. fetch,
 * contain, remove, removeAll, cache and clear synchronize on the instance.
 */
package com.welrerio.hagallbjarkan.core;

import android.util.Log;

import com.welrerio.hagallbjarkan.utils.BiConsumer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 简单的lru实现
 *
 *
 */
public class LRUCache<K, V> {
    private static final String TAG = LRUCache.class.getName();
    private final int capacity;
    /**
     * The sentinel is created on the first insert and then kept; an empty list is the sentinel
     * linked to itself on both sides.
     */
    private Node<K, V> headNode;

    private final Map<K, Node<K, V>> index = new HashMap<>();

    public LRUCache(int capacity) {
        this.capacity = capacity;
    }

    /**
     * Unlinks a node by joining its neighbours; the node must currently be linked, since both prev
     * and next are dereferenced.
     */
    private void remove(Node<K, V> node) {
        Node<K, V> prev = node.prev;
        prev.next = node.next;
        node.next.prev = prev;
        node.prev = null;
        node.next = null;
    }

    /**
     * Unlinks the node just before the sentinel, which is the least recently used entry.
     */
    private Node<K, V> removeLast() {
        if (headNode == null) {
            return null;
        }
        Node<K, V> node = headNode.prev;
        Node<K, V> last = node.prev;
        last.next = headNode;
        headNode.prev = last;
        node.prev = null;
        node.next = null;
        return node;
    }

    /**
     * The first insert builds the sentinel and a two-element ring; later inserts splice the node
     * right after the sentinel.
     */
    private void addFirst(Node<K, V> node) {
        if (headNode == null) {
            headNode = new Node<>();
            node.prev = headNode;
            node.next = headNode;
            headNode.next = node;
            headNode.prev = node;
            return;
        }
        Node<K, V> first = headNode.next;
        headNode.next = node;
        node.prev = headNode;
        node.next = first;
        first.prev = node;
    }

    public int size() {
        return index.size();
    }

    public V fetch(K id) {
        synchronized (this) {
            Node<K, V> node = index.get(id);
            if (node == null) {
                return null;
            }
            // A hit moves the node to the front, making it the newest and the last to be evicted.
            remove(node);
            addFirst(node);
            return node.value;
        }
    }

    public boolean contain(K id) {
        synchronized (this) {
            return index.containsKey(id);
        }
    }

    public void remove(K id) {
        synchronized (this) {
            Node<K, V> node = index.get(id);
            if (node == null) {
                return;
            }
            remove(node);
            index.remove(id);
        }
    }

    /**
     * Unlinks every entry and hands each pair to biConsumer, then empties the map; clear does the
     * same without a callback.
     */
    public void removeAll(BiConsumer<K, V> biConsumer) {
        synchronized (this) {
            // empty list
            if (headNode == null) {
                return;
            }
            for (Map.Entry<K, Node<K, V>> k : index.entrySet()) {
                remove(k.getValue());
                biConsumer.accept(k.getKey(), k.getValue().value);
            }
            index.clear();
        }
    }

    public void cache(K id, V value, BiConsumer<K, V> biConsumer) {
        synchronized (this) {
            if (id == null) {
                throw new NullPointerException(" key is null.");
            }
            // Null keys and values are rejected, so a null from fetch always means a miss.
            if (value == null) {
                throw new NullPointerException(" value is null.");
            }
            Node<K, V> node = index.get(id);
            // For an existing key only the position is refreshed; the stored value is kept as it
            // was.
            if (node != null) {
                remove(node);
                addFirst(node);
            } else {
                // Eviction happens only when the map is exactly full: with capacity 2 holding A
                // then B, caching C evicts A, passes it to biConsumer, and leaves C then B.
                if (capacity == index.size()) {
                    Node<K, V> eldest = removeLast();
                    if (eldest != null) {
                        Log.i(TAG, eldest.key + " " + eldest.value);
                        index.remove(eldest.key);
                    }
                    if (eldest != null) {
                        biConsumer.accept(eldest.key, eldest.value);
                    }
                }
                Node<K, V> newNode = new Node<>(id, value);
                index.put(newNode.key, newNode);
                addFirst(newNode);
            }
        }
    }

    /**
     * Unlinks and drops every entry without a callback; the sentinel stays, leaving an empty ring.
     */
    public void clear() {
        synchronized (this) {
            Iterator<Map.Entry<K, Node<K, V>>> i = index.entrySet().iterator();
            while (i.hasNext()) {
                remove(i.next().getValue());
                i.remove();
            }
        }
    }

    /**
     * List node; the sentinel is built with the no-argument constructor and holds no key or value.
     */
    public static class Node<K, V> {
        K key;
        V value;
        Node<K, V> prev, next;

        public Node() {
        }

        public Node(K key, V value) {
            this.key = key;
            this.value = value;
        }
    }
}
