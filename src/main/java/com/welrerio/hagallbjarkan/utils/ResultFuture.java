/*
 * Holds a single result or error that one thread sets and others wait for through getValue, with
 * the instance's monitor guarding the state.
 */
package com.welrerio.hagallbjarkan.utils;

/**
 * 结果Future
 */
public class ResultFuture<T> {


    private T obj;

    private boolean done = false;
    private Throwable throwable;

    /**
     * The first setValue or setThrowable wins, and later calls are ignored. Every waiter is woken.
     */
    public void setValue(T value) {

        synchronized (this) {
            if (done) {
                return;
            }
            this.obj = value;
            done = true;
            notifyAll();
        }
    }

    public void setThrowable(Throwable throwable) {
        synchronized (this) {
            if (done) {
                return;
            }
            this.throwable = throwable;
            done = true;
            notifyAll();
        }
    }

    /**
     * Throws the stored error instead of returning a value.
     */
    private T getObj() throws Throwable {
        if (throwable != null) {
            throw throwable;
        }

        return obj;
    }

    public T getValue() throws Throwable {
        return getValue(-1);
    }

    public T getValue(int timeout) throws Throwable {
        synchronized (this) {
            if (done) {
                return getObj();
            }
            // A negative timeout waits without limit, and so does 0, since wait(0) has no time
            // limit.
            if (timeout < 0) {
                wait();
            } else {
                wait(timeout);
            }

            // On time-out the error is stored as the result, so later calls throw it and any late
            // setValue is ignored.
            if (!done) {
                RuntimeException error = new RuntimeException("time out");
                setThrowable(error);
                throw error;
            }
            return getObj();
        }
    }
}
