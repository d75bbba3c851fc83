/*
 * Small generic helpers: a HashSet built from varargs, where duplicates collapse, and a merge that
 * adds one collection into another.
 */
package com.bm.framework.util.list;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class CollectionOperator {

     /***
      *  of 转为set集合
      * @param ts
      * @param <T>
      * @return
      */
     public   static <T> Set<T>  ofSet(T ... ts){
          Set<T> result = new HashSet<>(ts.length);
          result.addAll(Arrays.asList(ts));
          return result;
     }

     /**
      * 合并两个集合
      */
     public static <T extends Collection> T merge(T t1, T t2) {
          // Changes t1 in place and returns that same instance; t2 is unchanged.
          t1.addAll(t2);
          return t1;
     }


}
