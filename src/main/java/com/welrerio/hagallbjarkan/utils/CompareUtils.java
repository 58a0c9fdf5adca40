/*
 * Computes the difference between two lists, possibly of different types, using a match predicate
 * supplied by the caller. compareList captures the lists, and filter, remove and newList store the
 * predicate and two optional handlers. execute then reports each element of the first list with no
 * match in the second as removed, and each element of the second with no match in the first as
 * new.
 */
package com.welrerio.hagallbjarkan.utils;

import androidx.core.util.Consumer;

import com.welrerio.hagallbjarkan.function.BiPredicate;

import java.util.Iterator;
import java.util.List;

public class CompareUtils {


    /**
     * 对比数据是否相同
     *
     * @param list  列表
     * @param list2 列表2
     * @param <T>   数据类型
     * @return 链式操作
     */
    public static <T, T2> CompareFuture<T, T2> compareList(final List<T> list, final List<T2> list2) {
        return new CompareFuture<>(list, list2);
    }


    public static class CompareFuture<T, T2> {

        public CompareFuture(List<T> list1, List<T2> list2) {
            this.list1 = list1;
            this.list2 = list2;
        }

        private final List<T> list1;
        private final List<T2> list2;
        private BiPredicate<T, T2> predicate;
        private Consumer<T> removeConsumer;
        private Consumer<T2> newListConsumer;

        public CompareFuture<T, T2> filter(BiPredicate<T, T2> predicate) {
            this.predicate = predicate;
            return this;
        }

        public CompareFuture<T, T2> remove(Consumer<T> removeConsumer) {
            this.removeConsumer = removeConsumer;
            return this;
        }

        public CompareFuture<T, T2> newList(Consumer<T2> newListConsumer) {
            this.newListConsumer = newListConsumer;
            return this;
        }

        /**
         * The predicate must be set before calling when both lists have elements. Example with
         * equality: list1 [a, b] and list2 [b, c] give remove(a) then newList(c), and an empty
         * list2 sends every list1 element to remove. Each pass compares pairs until it finds a
         * match, so the cost grows with the product of the list sizes.
         */
        public void execute() {
            for (T t : list1) {
                boolean isExist = false;
                for (T2 t2 : list2) {
                    isExist = predicate.test(t, t2);
                    if (isExist) {
                        break;
                    }
                }
                // 在 list2 中没有找到，即为需要删除的
                if (!isExist) {
                    if (removeConsumer != null) {
                        removeConsumer.accept(t);
                    }
                }
            }
            for (T2 t2 : list2) {
                boolean isExist = false;
                for (T t : list1) {
                    isExist = predicate.test(t, t2);
                    if (isExist) {
                        break;
                    }
                }
                // 在 list1 中没有找到，即为新增的
                if (!isExist) {
                    if (newListConsumer != null) {
                        newListConsumer.accept(t2);
                    }
                }
            }
        }

    }
}
