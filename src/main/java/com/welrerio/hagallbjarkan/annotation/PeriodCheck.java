/*
 * Runtime retention keeps the annotation visible to reflection. The single element has no default,
 * so each use must give a period.
 */
package com.welrerio.hagallbjarkan.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 定期执行的检查方法：{@link com.welrerio.hagallbjarkan.core.DisBoard} 添加 handler 时通过反射找到，
 * 每隔 milliseconds 毫秒调用一次
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PeriodCheck {
    int milliseconds();
}
