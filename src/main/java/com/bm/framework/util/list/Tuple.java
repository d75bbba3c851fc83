/*
 * Immutable pair whose two public final fields are read directly.
 */
package com.bm.framework.util.list;

public class Tuple<A, B> {

    public final A _1;

    public final B _2;

    public Tuple(A _1, B _2) {
        this._1 = _1;
        this._2 = _2;
    }
}
