/*
 * Sends Bluetooth LE scan results to registered handlers and runs each handler's @PeriodCheck
 * methods on a four-thread scheduler. start boots a DeviceScanner and subscribes the observer.
 * Each scan record is then offered to the handlers in the order they were added, until one
 * handler's onFilter returns true. A LockUtils read/write lock guards the handler list, the
 * futures map and isStart. Scan delivery and summon take the read side, while add, remove, start,
 * shutdown and the periodic tasks take the write side. Handlers can be added before or after
 * start, but periodic methods only do work while started.
 */
package com.welrerio.hagallbjarkan.core;

import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.util.Log;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.annotation.PeriodCheck;
import com.welrerio.hagallbjarkan.handler.BaseHandler;
import com.welrerio.hagallbjarkan.scan.DeviceScanner;
import com.welrerio.hagallbjarkan.scan.ScanObserver;
import com.welrerio.hagallbjarkan.utils.LockUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * 广播接收
 *
 */
public class DisBoard {

    private final String TAG = DisBoard.class.getName();
    /**
     * A new scanner is built on each start and kept after shutdown, so a non-null value means
     * start has run at least once.
     */
    private DeviceScanner deviceScanner;

    private final LinkedList<BaseHandler> baseHandlers = new LinkedList<>();
    /**
     * Holds each handler's periodic tasks so that removeHandler can cancel them; shutdown leaves
     * them scheduled, and they skip their work while isStart is false.
     */
    private final Map<BaseHandler, List<ScheduledFuture<?>>> scheduledFutures = new HashMap<>();

    private final LockUtils lockUtils = new LockUtils();
    /**
     * start sets this flag and shutdown clears it; scan delivery and every periodic task check it
     * before doing work.
     */
    private boolean isStart = false;

    private Consumer<Throwable> consumer;

    private final ScanObserver observer = new ScanObserver() {
        @Override
        public void onScan(ScanResult result) {
            // Results that arrive after shutdown are dropped by the isStart check made under the
            // lock.
            lockUtils.readLock(() -> {
                if (!isStart) {
                    return;
                }
                ScanRecord record = result.getScanRecord();
                // A result without a scan record has no advertisement bytes to filter, so it is
                // skipped.
                if (record == null) {
                    return;
                }
                for (BaseHandler baseHandler : baseHandlers) {
                    if (baseHandler.onFilter(record.getBytes(), result)) {
                        break;
                    }
                }
            });
        }

        @Override
        public void onException(Throwable throwable) {
            // Uses the DisBoard monitor rather than lockUtils; consumer is whatever the last
            // successful start stored.
            synchronized (DisBoard.this) {
                Log.i(TAG, " throwable " + throwable.getMessage());
                if (consumer != null) {
                    consumer.accept(throwable);
                }
            }
        }
    };
    /**
     * Shared by the periodic tasks of all handlers; when more than four are due at once, the rest
     * wait for a free thread.
     */
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(4);

    /**
     * 添加Handler
     *
     * @param baseHandlers handers
     */
    public void addHandler(BaseHandler... baseHandlers) {
        lockUtils.writeLock(() -> {
            for (BaseHandler base : baseHandlers) {
                // A handler already present is skipped, so adding it twice neither calls onAdd
                // again nor schedules its methods twice.
                if (this.baseHandlers.contains(base) || scheduledFutures.containsKey(base)) {
                    continue;
                }
                this.baseHandlers.add(base);
                base.onAdd();
                base.setHandlerStatus(BaseHandler.HandlerStatus.ADD);
                // 查看方法上是否有需要定期执行的任务，然后绑定到执行器里面
                List<ScheduledFuture<?>> futures = new LinkedList<>();
                // getDeclaredMethods sees only methods declared on the handler's own class, so
                // @PeriodCheck methods inherited from a superclass are not scheduled.
                Method[] methods = base.getClass().getDeclaredMethods();
                for (Method method : methods) {
                    PeriodCheck annotation = method.getAnnotation(PeriodCheck.class);
                    if (annotation == null) {
                        continue;
                    }
                    int milliseconds = annotation.milliseconds();
                    // The first run starts at once, and each later run starts milliseconds after
                    // the previous one ends; with 500 and a 100 ms run, runs begin about every 600
                    // ms. Each run holds the write lock.
                    ScheduledFuture<?> future = this.executorService.scheduleWithFixedDelay(() -> lockUtils.writeLock(() -> {
                        if (isStart) {
                            try {
                                method.invoke(base);
                            } catch (Throwable throwable) {
                                Log.e(TAG, Objects.toString(throwable.getMessage()));
                            }
                        }
                    }), 0, milliseconds, TimeUnit.MILLISECONDS);
                    futures.add(future);
                }
                scheduledFutures.put(base, futures);
            }
        });
    }

    /**
     * 移除Handler
     *
     * @param baseHandler handler
     */
    public void removeHandler(BaseHandler baseHandler) {
        lockUtils.writeLock(() -> {
            Iterator<BaseHandler> iterator = baseHandlers.iterator();
            while (iterator.hasNext()) {
                BaseHandler next = iterator.next();
                // Matches by equals, the same test that addHandler uses through contains to reject
                // duplicates.
                if (next.equals(baseHandler)) {
                    iterator.remove();
                    next.onRemove();
                    baseHandler.setHandlerStatus(BaseHandler.HandlerStatus.REMOVE);
                    // 关闭这个任务
                    List<ScheduledFuture<?>> scheduledFutures = this.scheduledFutures.remove(baseHandler);
                    if (scheduledFutures != null) {
                        for (ScheduledFuture<?> scheduledFuture : scheduledFutures) {
                            // cancel(true) interrupts a run in progress and stops all future runs.
                            scheduledFuture.cancel(true);
                        }
                    }
                }

            }
        });
    }

    public void start(Context context, final Consumer<Throwable> consumer) {
        lockUtils.writeLock(() -> {
            // A second start while running is ignored, keeping the first consumer and scanner.
            if (isStart) {
                return;
            }
            isStart = true;
            this.consumer = consumer;
            deviceScanner = new DeviceScanner();
            deviceScanner.addEvent(observer);
            deviceScanner.boot(context);
            // 为所有handler设置为add
            for (BaseHandler baseHandler : baseHandlers) {
                baseHandler.setHandlerStatus(BaseHandler.HandlerStatus.ADD);
            }
        });
    }

    public void shutdown(Context context) {
        lockUtils.writeLock(() -> {
            // Does nothing before the first start; after that, each call runs onShutdown on every
            // handler, even when already stopped.
            if (deviceScanner != null) {
                isStart = false;
                deviceScanner.removeEvent(observer);
                deviceScanner.shutdown(context);
                for (BaseHandler handler : baseHandlers) {
                    handler.onShutdown();
                    handler.setHandlerStatus(BaseHandler.HandlerStatus.SHUTDOWN);
                }
            }
        });
    }

    /**
     * Returns the first handler whose runtime class is exactly cls, or null if none matches;
     * subclasses of cls do not match.
     */
    @SuppressWarnings("unchecked")
    public <T extends BaseHandler> T summon(Class<T> cls) {
        return (T) lockUtils.readLock(() -> {
            for (BaseHandler handler : baseHandlers) {
                if (handler.getClass().equals(cls)) {
                    return handler;
                }
            }
            return null;
        });
    }
}
