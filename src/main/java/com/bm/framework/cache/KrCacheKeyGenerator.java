package com.bm.framework.cache;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.springframework.cache.interceptor.SimpleKeyGenerator;

/**
 * Builds a String key "ClassName_method_param..." so keys read clearly in the cache store.
 */
public class KrCacheKeyGenerator extends SimpleKeyGenerator {

    private static final String SEPARATOR = "_";

    private static final String NULL = "null";

    @Override
    public Object generate(Object target, Method method, Object... params) {
        StringBuilder bd = new StringBuilder();

        // 类名
        bd.append(target.getClass().getSimpleName()).append(SEPARATOR);
        // 方法名
        bd.append(method.getName());

        // 参数
        if (params != null) {
            for (Object param : params) {
                if (param != null) {
                    bd.append(SEPARATOR);
                    // Numbers, booleans and strings go in by text, so 1 and "1" give the same key.
                    if (param instanceof Number || param instanceof Boolean || param instanceof String) {
                        bd.append(param);
                    } else if (param.getClass().isArray()) {
                        int length = Array.getLength(param);
                        Object[] arr = new Object[length];
                        // 逐个取元素，兼容基本类型数组
                        for (int i = 0; i < length; i++) {
                            arr[i] = Array.get(param, i);
                        }
                        bd.append(Arrays.deepHashCode(arr));
                    } else {
                        // Other objects use hashCode, so two unequal objects with the same hash
                        // share a key.
                        bd.append(param.hashCode());
                    }
                } else {
                    // A null param adds "null" with no separator, so (null, 5) gives "..._method"
                    // + "null_5".
                    bd.append(NULL);
                }
            }
        }

        String key = bd.toString();
        return key;

    }
}
