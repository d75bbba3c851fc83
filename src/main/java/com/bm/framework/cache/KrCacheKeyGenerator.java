/*
 * Builds Spring cache keys as one string: the target's simple class name, the method name, then
 * each argument, all joined by underscores. For example, find(5, null, "a") on UserService gives
 * "UserService_find_5_null_a", and a call with no arguments gives "UserService_find".
 */
package com.bm.framework.cache;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.lang.reflect.Method;

import org.springframework.cache.interceptor.SimpleKeyGenerator;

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
                    // Numbers, booleans and strings are appended by their toString text, without
                    // quotes.
                    if (param instanceof Number || param instanceof Boolean || param instanceof String) {
                        bd.append(param);
                    } else if (param.getClass().isArray()) {
                        int length = Array.getLength(param);
                        // Elements are copied through reflection into an Object array before
                        // serializing, e.g. an int[]{1,2} argument is appended as [1,2].
                        Object[] arr = new Object[length];
                        // 逐个取元素，兼容基本类型数组
                        for (int i = 0; i < length; i++) {
                            arr[i] = Array.get(param, i);
                        }
                        bd.append(JSON.toJSONString(arr));
                    } else {
                        // Other objects go in by their JSON text, so arguments with the same
                        // content share a key and others do not.
                        bd.append(JSON.toJSONString(param));
                    }
                } else {
                    bd.append(SEPARATOR).append(NULL);
                }
            }
        }

        return bd.toString();

    }
}
