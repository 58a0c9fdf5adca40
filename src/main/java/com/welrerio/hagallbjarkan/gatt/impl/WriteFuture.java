/*
 * Holds the one-time outcome of a write, either a value or a throwable, and passes it to a
 * registered consumer or to a thread blocked in join(). Completion and registration both run under
 * the instance lock. A consumer registered before completion therefore runs on the completing
 * thread, and one registered after runs at once on the registering thread.
 */
package com.welrerio.hagallbjarkan.gatt.impl;

import android.util.Log;

import androidx.core.util.Consumer;

import java.util.Objects;

public class WriteFuture<T> {
    private static final String TAG = WriteFuture.class.getName();
    /**
     * isSet and isException never both become true, because set() is ignored after a throwable and
     * setThrowable() is ignored after a value.
     */
    private boolean isSet = false;
    private boolean isException = false;
    private Throwable throwable;
    private T obj;
    private Consumer<T> accept;
    private Consumer<Throwable> exAccept;

    public WriteFuture<T> thenAccept(Consumer<T> valueAccept) {
        synchronized (this) {
            if (null == valueAccept) {
                throw new NullPointerException("Value consumer is null.");
            }
            // Replaces any earlier consumer, so only the latest one receives later values.
            this.accept = valueAccept;
            if (isSet) {
                valueAccept.accept(obj);
            }
            return this;
        }
    }

    public WriteFuture<T> exception(Consumer<Throwable> exceptionAccept) {
        synchronized (this) {
            if (null == exceptionAccept) {
                throw new NullPointerException("Exception consumer is null.");
            }
            this.exAccept = exceptionAccept;
            if (isException) {
                exceptionAccept.accept(throwable);
            }
            return this;
        }
    }

    public void set(T obj) {
        synchronized (this) {
            // Wakes join() callers even when the value is then ignored; they return the stored
            // value, which stays null after a throwable.
            notifyAll();

            if (isException) return;

            // A second set() is not blocked: it replaces the value and calls the consumer again.
            isSet = true;
            this.obj = obj;
            if (null != accept) {
                accept.accept(obj);
            }
        }
    }

    public void setThrowable(Throwable throwable) {
        synchronized (this) {
            notifyAll();

            if (isSet) return;

            isException = true;
            this.throwable = throwable;
            if (null != exAccept) {
                exAccept.accept(throwable);
            }
        }
    }


    /**
     * Blocks until either outcome. Returns the value, or null when a throwable was recorded or the
     * wait was interrupted.
     */
    public T join() {
        synchronized (this) {
            try {
                if (!isSet && !isException) {
                    wait();
                }
                return obj;
            } catch (InterruptedException e) {
                Log.e(TAG, Objects.toString(e.getMessage()));
            }
            return null;
        }
    }

    /**
     * Builds a future that has already failed, so consumers passed to exception() run as soon as
     * they are registered.
     */
    public static <U> WriteFuture<U> exception(Throwable throwable) {
        WriteFuture<U> future = new WriteFuture<>();
        future.setThrowable(throwable);
        return future;
    }
}
