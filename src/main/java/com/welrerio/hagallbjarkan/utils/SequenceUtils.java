/*
 * Hands out per-key byte sequence numbers under the instance's lock.
 */
package com.welrerio.hagallbjarkan.utils;

import java.util.HashMap;
import java.util.Map;

public class SequenceUtils<T> {

    private final Map<T, Byte> seqnumbers = new HashMap<>();

    public SequenceUtils() {
    }

    /**
     * Starts at 1 and wraps through the signed byte range: after 127 comes -128, and the 256th
     * call for a key returns 0. After removeByteSeq or clear, the key starts again at 1.
     */
    public Byte nextByteSeq(T uniqueKey) {
        synchronized (this) {
            Byte val = seqnumbers.get(uniqueKey);
            if (val == null) {
                byte b = 1;
                seqnumbers.put(uniqueKey, b);
                return b;
            } else {
                val = (byte) (val + 1);
                seqnumbers.put(uniqueKey, val);
                return val;
            }
        }
    }

    public void removeByteSeq(T uniqueKey) {
        synchronized (this) {
            seqnumbers.remove(uniqueKey);
        }
    }

    public void clear() {
        synchronized (this) {
            seqnumbers.clear();
        }
    }
}
