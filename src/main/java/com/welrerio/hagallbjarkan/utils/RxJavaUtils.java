/*
 * Wraps RxJava observable creation so that subscription work runs on RxJava's single shared
 * background thread and items are delivered on the Android main thread.
 */
package com.welrerio.hagallbjarkan.utils;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableOnSubscribe;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RxJavaUtils {

    private static final LockUtils lockUtils = new LockUtils();

    public static <T> Observable<T> create(ObservableOnSubscribe<T> observableOnSubscribe) {
        return Observable.create(observableOnSubscribe)
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

    public static <T> Observable<T> writeLock() {

        // The emitter body is empty, so this observable emits no items and never completes.
        return Observable.<T>create(emitter -> {
        })
                .subscribeOn(Schedulers.single())
                .observeOn(AndroidSchedulers.mainThread())
                ;
    }

}
