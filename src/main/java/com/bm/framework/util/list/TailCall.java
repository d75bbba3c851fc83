/*
 * Trampoline for deep recursion. Each step either suspends the rest of the work as a TailCall
 * built by sus or finishes with a value built by ret. eval runs the steps in a loop, so stack
 * depth stays constant however many steps there are.
 */
package com.bm.framework.util.list;

import java.util.function.Supplier;

/**
 * 尾调用:sus挂起下一步,ret给出结果,eval循环求值而不加深调用栈
 */
@FunctionalInterface
public interface TailCall<T> {

    TailCall<T> apply();

    default boolean isComplete() {
        return false;
    }

    default T result() {
        throw new UnsupportedOperationException();
    }

    default T eval() {
        TailCall<T> call = this;
        // Each apply returns the next step, and the loop stops at the first step built by ret,
        // whose value is returned.
        while (!call.isComplete()) {
            call = call.apply();
        }
        return call.result();
    }

    static <T> TailCall<T> sus(Supplier<TailCall<T>> next) {
        return next::get;
    }

    static <T> TailCall<T> ret(T value) {
        return new TailCall<T>() {
            @Override
            public TailCall<T> apply() {
                throw new UnsupportedOperationException();
            }

            @Override
            public boolean isComplete() {
                return true;
            }

            @Override
            public T result() {
                return value;
            }
        };
    }
}
