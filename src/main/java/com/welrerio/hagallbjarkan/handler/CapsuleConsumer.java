package com.welrerio.hagallbjarkan.handler;

/**
 * {@link TimeCapsuleUtils#putAndUpdate} 的回调：key 不存在时 get 创建对象，存在时 accept 更新已存储的对象
 */
public interface CapsuleConsumer<T> {

    T get();

    void accept(T t);
}
