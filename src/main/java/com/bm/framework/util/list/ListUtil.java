/*
 * Builds maps from lists and left-folds lists with a curried accumulator function, using TailCall
 * for the stepping. It also has a locked get-or-create helper for lists.
 */
package com.bm.framework.util.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

public class ListUtil {



    /***
     * 把list转换为map
     * @param list
     * @param function
     * @param <A>
     * @param <B>
     * @return
     */
    public static <A, B> Map<B, A> listToMap(List<A> list, Function<A, B> function) {
        // With duplicate keys the later element wins.
        return foldLeft(new HashMap<B, A>(list.size()), x -> y -> {
            B b = function.apply(y);
            x.put(b, y);
            return x;
        }, list);
    }
    public static <A, B, C> Map<B, C> listToMap(List<A> list, Function<A, B> key, Function<A, C> value) {
        return foldLeft(new HashMap<B, C>(list.size()), x -> y -> {
            B b = key.apply(y);
            C c = value.apply(y);
            x.put(b, c);
            return x;
        }, list);
    }


    /***
     * 左折叠，通过TailCall逐步求值，避免递归过深
     *
     * @param identity
     * @param f
     * @param list
     * @param <B>
     * @param <A>
     * @return
     */
    public static <B, A> B foldLeft(B identity, Function<B, Function<A, B>> f, List<A> list) {
        // The list is copied into a LinkedList because the fold removes its head at each step.
        return foldLeft(identity, new LinkedList<>(list), f).eval();
    }

    private static <B, A> TailCall<B> foldLeft(B acc, List<A> list, Function<B, Function<A, B>> f) {
        // Each step applies f(acc) to the removed head; an empty list returns the accumulator. For
        // example, 0 with x->y->x+y over [1,2] gives 3.
        return list.isEmpty() ? TailCall.ret(acc) : TailCall.sus(() -> foldLeft(f.apply(acc).apply(list.remove(0)), list, f));
    }



    /**
     * Static synchronized, so every call shares the lock on ListUtil. A null list from the
     * supplier is replaced by a new one, handed to the consumer first, then t is added.
     */
    public synchronized static <T> List<T> setIfAbsent(Supplier<List<T>> supplier, Consumer<List<T>> consumer, T t) {
        List<T> ts = supplier.get();
        if (ts == null) {
            ts = new ArrayList<>();
            consumer.accept(ts);
        }
        ts.add(t);
        return ts;
    }


}
