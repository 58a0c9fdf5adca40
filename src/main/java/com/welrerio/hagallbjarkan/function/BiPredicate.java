/*
 * Two-argument boolean test, declared as a plain interface.
 */
package com.welrerio.hagallbjarkan.function;

public interface BiPredicate<T, U> {

    boolean test(T t, U u);
}
