/*
 * Base for scan-result handlers: subclasses decide in onFilter whether an advertisement belongs to
 * them, and report results through two channels. postEvent sends an object to a plain EventBus,
 * joined through addEvent and removeEvent. It also sends it to a second EventBus, whose observers
 * are registered and unregistered by the Android lifecycle of the owner passed to
 * addLifecycleEvent. Separately, postSubscriber routes raw opcode payloads to Subscriber callbacks
 * grouped by opcode and runs them on the main thread.
 */
package com.welrerio.hagallbjarkan.handler;

import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.welrerio.hagallbjarkan.device.BaseDevice;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;

/**
 * 抽象的handler
 * 实现了 {@link androidx.lifecycle.LifecycleObserver} 接口
 */
public abstract class BaseHandler implements LifecycleObserver {

    private final static String TAG = BaseHandler.class.getName();

    /**
     * 用于分发回调事件
     */
    protected final EventBus eventBus = EventBus.builder().build();
    /**
     * 生命周期绑定的事件，
     * 同一个BaseHandler哪怕绑定不同生命周期的注册对象，
     * 也得保证各个生命周期状态的一致性
     */
    protected final EventBus lifecycleEventBus = EventBus.builder().build();
    /**
     * Every observer passed to addLifecycleEvent, kept so the start, stop and destroy callbacks
     * can register or unregister all of them at once; only destroy empties it.
     */
    private final Set<Object> observers = new HashSet<>();
    /**
     * Callbacks keyed by opcode; a set is created the first time an opcode is subscribed and stays
     * in the map even after all its callbacks are unsubscribed.
     */
    private final Map<Integer, Set<Subscriber>> subscribers = new HashMap<>();

    /**
     * Bound to the main looper, so each onArrival call runs on the UI thread after postSubscriber
     * has returned and outside its lock.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * Starts as CREATED and changes only through setHandlerStatus; subclasses read it, for example
     * to ignore writes after SHUTDOWN.
     */
    protected HandlerStatus handlerStatus = HandlerStatus.CREATED;
    private LifecycleOwner lifecycleOwner;

    public void setHandlerStatus(HandlerStatus handlerStatus) {
        this.handlerStatus = handlerStatus;
    }

    /**
     * 当{@link com.welrerio.hagallbjarkan.core.DisBoard} 添加了当前{@link BaseHandler}
     */
    public void onAdd() {
    }

    /**
     * 当{@link com.welrerio.hagallbjarkan.core.DisBoard} 移除了当前{@link BaseHandler}
     */
    public void onRemove() {
    }

    /**
     * 当{@link com.welrerio.hagallbjarkan.core.DisBoard} 的停止
     */
    public void onShutdown() {
    }

    public void postSubscriber(int opCode, byte[] params, BaseDevice device) {
        synchronized (this) {
            Set<Subscriber> subscribers = this.subscribers.get(opCode);
            if (subscribers == null) return;
            for (Subscriber subscriber : subscribers) {
                // One message is posted per callback, all sharing the same params array; an opcode
                // with no set is dropped silently above.
                mHandler.post(() -> subscriber.onArrival(opCode, params, device));
            }
        }
    }


    public void subscribe(int opCode, Subscriber subscriber) {
        synchronized (this) {
            Set<Subscriber> subscribers = this.subscribers.get(opCode);
            if (subscribers == null) {
                subscribers = new HashSet<>();
                this.subscribers.put(opCode, subscribers);
            }
            // Being a HashSet, the set keeps one entry when the same callback subscribes twice to
            // one opcode, while subscribing it to several opcodes adds it to each.
            subscribers.add(subscriber);
        }
    }

    public void unSubscribe(Subscriber subscriber) {
        synchronized (this) {
            if (subscriber == null) return;
            for (Set<Subscriber> subscribers : this.subscribers.values()) {
                Iterator<Subscriber> iterator = subscribers.iterator();
                while (iterator.hasNext()) {
                    // Every opcode's set is walked, so one call detaches the callback from all
                    // opcodes it was subscribed to.
                    if (iterator.next().equals(subscriber))
                        iterator.remove();
                }
            }
        }
    }

    /**
     * 添加生命周期的监听器，观察生命周期事件
     * <p>
     * observer 会在生命周期 start 时注册、stop 时注销、destroy 时移除
     *
     * @param lifecycleOwner 生命周期对象
     * @param observer       注册EventBus的observer
     */
    public void addLifecycleEvent(LifecycleOwner lifecycleOwner, Object observer) {
        synchronized (this) {
            // An already registered observer is skipped entirely, including its owner, so a repeat
            // call changes nothing.
            if (lifecycleEventBus.isRegistered(observer))
                return;
            // Only one owner is remembered; a later call with another owner replaces it, and the
            // lifecycle callbacks check this field for null.
            this.lifecycleOwner = lifecycleOwner;
            // Adding an observer to a Lifecycle replays events up to its current state, so
            // lifecycleStart can run here, before the new observer joins the set below.
            lifecycleOwner.getLifecycle().addObserver(this);
            lifecycleEventBus.register(observer);
            observers.add(observer);
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private void lifecycleStop() {
        synchronized (this) {
            if (lifecycleOwner == null)
                return;
            // Observers stay in the set while stopped, so lifecycleStart can register them again.
            for (Object observer : observers) {
                lifecycleEventBus.unregister(observer);
            }
            Log.i(TAG, "stop");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private void lifecycleStart() {
        synchronized (this) {
            if (lifecycleOwner == null)
                return;
            for (Object observer : observers) {
                // EventBus throws when a subscriber is registered twice, hence the isRegistered
                // check.
                if (lifecycleEventBus.isRegistered(observer))
                    continue;
                lifecycleEventBus.register(observer);
            }
            Log.i(TAG, "start");
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    private void lifecycleDestroy() {
        synchronized (this) {
            if (lifecycleOwner == null)
                return;
            for (Object observer : observers) {
                if (!lifecycleEventBus.isRegistered(observer))
                    continue;
                lifecycleEventBus.unregister(observer);
            }
            // With the set empty and the owner null, later start or stop events do nothing until
            // addLifecycleEvent is called again.
            observers.clear();
            lifecycleOwner = null;
            Log.i(TAG, "destroy");
        }
    }

    /**
     * @param response 事件对象
     */
    public void postEvent(Object response) {
        synchronized (this) {
            // Both buses receive the same object; lifecycle observers that are currently stopped
            // miss it.
            eventBus.post(response);
            lifecycleEventBus.post(response);
        }
    }

    /**
     * 注册回调对象，
     *
     * @param subscriber 回调对象，注意：回调对象中需要有
     *                   {@link org.greenrobot.eventbus.Subscribe}注解的方法，否则注册时会报错！！！
     */
    public void addEvent(Object subscriber) {
        // Repeat calls with the same subscriber are ignored instead of registering it twice.
        if (eventBus.isRegistered(subscriber))
            return;
        eventBus.register(subscriber);
    }

    /**
     * 撤销回调对象，
     *
     * @param subscriber 回调对象
     */
    public void removeEvent(Object subscriber) {
        if (!eventBus.isRegistered(subscriber))
            return;
        eventBus.unregister(subscriber);
    }

    public void onException(Throwable throwable) {
    }


    public abstract boolean onFilter(byte[] scanRecord, ScanResult scanResult);


    public enum HandlerStatus {
        CREATED, ADD, REMOVE, SHUTDOWN
    }
}
