/*
 * Adds a one-shot timeout to a handler: start arms a delayed callback on the main thread, and stop
 * or isStartAndCancel disarm it. The isStart and cancel flags are guarded by the instance lock and
 * decide whether the timeout may still fire.
 */
package com.welrerio.hagallbjarkan.handler;

import android.os.Handler;
import android.os.Looper;

import androidx.core.util.Consumer;

/**
 * 抽象provision接口
 * 子类需要实现：onFilter 查看{@link BaseHandler}，判断当前广播包是否需要进行处理。
 * <p>
 * 如果有必要，可以使用 {@link ProvisionHandler#postEvent(Object)}返回你想要给外部报告的事件
 * <p>
 * 方法start 启动定时器，当超过指定时间后，将执行{@link Consumer <Void>}的
 * {@code accept(null)}
 * <p>
 * 方法stop 停止本次配网并取消定时器。
 * 在子类的业务方法中，当存在Provision已经完工的情况时，请调用本方法{@link ProvisionHandler#stop()}
 */
public abstract class ProvisionHandler extends BaseHandler {

    /**
     * isStart blocks a second start until the timeout fires or stop runs; cancel tells an already
     * posted runnable not to act.
     */
    private boolean isStart = false;
    private boolean cancel = false;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Runnable runnable;

    /**
     * 开始给予Provision的定时器
     *
     * @param timeMillis 超时时间
     * @param consumer   超出时间后，执行的回调
     */
    public void start(int timeMillis, Consumer<Void> consumer) {
        synchronized (this) {
            if (isStart) {// 同一个provision只允许start一次
                return;
            }
            isStart = true;
            cancel = false;
            runnable = () -> {
                // Inside the lambda, this is the ProvisionHandler, so the timeout shares the lock
                // with stop and cannot fire halfway through it.
                synchronized (this) {
                    if (cancel) return;
                    consumer.accept(null);
                    // After firing, the flags return to not started, so start can be called again.
                    cancel = true;
                    isStart = false;
                }
            };
            mHandler.postDelayed(runnable, timeMillis);
        }
    }

    /**
     * 立即停止
     *
     * @return 总是返回true
     */
    public boolean stop() {
        synchronized (this) {
            isStart = false;
            cancel = true;
            mHandler.removeCallbacks(runnable);
            return true;
        }
    }

    /**
     * 取消定时器
     *
     * @return 未启动且已取消时返回false，否则返回true
     */
    public boolean isStartAndCancel() {
        synchronized (this) {
            // Returns false only after the timeout fired or stop ran; otherwise it disarms the
            // timer if needed and returns true, even on a second call while still started.
            if (!isStart && cancel)
                return false;
            if (!cancel) {
                cancel = true;
                mHandler.removeCallbacks(runnable);
            }
            return true;
        }
    }


}
