package com.welrerio.hagallbjarkan.queue;

/**
 * 队列工作者，接收 {@link Publisher} 发布的每条数据
 */
public interface Worker<T> {

    void onReceive(T data);
}
