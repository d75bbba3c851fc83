/*
 * Parses a JSON string into an instance of the given class with Fastjson.
 */
package com.bm.framework.util.json;

import com.alibaba.fastjson.JSON;

public abstract class FastJsonUtil {

    public static <T> T parseToClass(String json, Class<T> clazz) {
        return JSON.parseObject(json, clazz);
    }
}
