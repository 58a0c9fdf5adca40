/*
 * Buffers items in a concurrent queue and hands each one, on a single background thread, to every
 * registered worker. add enqueues and wakes that thread; start launches the thread at most once
 * while running, and it polls, waits on this object's monitor when the queue is empty, then
 * delivers; stop clears the running flag and wakes the thread so the loop can end. The publisher's
 * own monitor guards the worker set, the flag and the wait/notify handshake.
 */
package com.welrerio.hagallbjarkan.queue;

import android.util.Log;

import java.util.HashSet;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * 队列发布者
 */
public class Publisher<T> {

    private static final String TAG = Publisher.class.getName();
    /**
     * 包含所有的队列工作者
     */
    private Set<Worker<T>> workers;
    /**
     * 内部队列
     */
    private Queue<T> queue;
    /**
     * 是否已经开始
     */
    private boolean isStart;

    /**
     * 构造函数
     */
    public Publisher() {

        this.workers = new HashSet<>();
        this.queue = new ConcurrentLinkedQueue<>();

        this.isStart = false;
    }

    /**
     * 添加工作者
     *
     * @param worker Worker<T>
     */
    public void addWork(Worker<T> worker) {
        synchronized (this) {
            this.workers.add(worker);
        }
    }

    /**
     * 添加任务
     *
     * @param data T
     */
    public void add(T data) {

        if (data == null)
            return;

        // The enqueue runs outside the lock, but the delivery thread holds the monitor from its
        // empty poll until wait releases it, so this notify cannot land between that poll and the
        // wait.
        this.queue.add(data);

        synchronized (this) {
            this.notify();
        }
    }

    /**
     * 进行队列发布
     *
     * @param data T
     */
    private void publish(T data) {

        for (Worker<T> worker : this.workers) {
            worker.onReceive(data);
        }
    }

    /**
     * 队列开始监听
     */
    public void start() {
        synchronized (this) {
            // 已经开始处理消息
            if (this.isStart)
                return;

            this.isStart = true;

            new Thread(() -> {
                do {
                    synchronized (this) {
                        try {
                            T data = this.queue.poll();

                            if (data == null) {
                                // wait releases the monitor so add and addWork can proceed; after
                                // a wake-up from add or stop the queue is polled once more, and
                                // null then means nothing to deliver this round.
                                this.wait();
                                data = this.queue.poll();
                            }

                            if (data != null)
                                publish(data);
                        } catch (Throwable ex) {
                            // An exception from any worker is only logged, and the loop keeps
                            // running.
                            Log.e(TAG, Objects.toString(ex.getMessage()));
                        }
                    }

                } while (this.isStart);
            }).start();
        }
    }

    public void stop() {

        synchronized (this) {
            this.isStart = false;
            this.notifyAll();
        }
    }
}
