/*
 * Reads a bean property by calling its public no-argument getter, named get plus the capitalized
 * name; for example, propertyName level calls getLevel().
 */
package com.bm.framework.util.bean;

import org.apache.commons.lang3.StringUtils;

public abstract class BeanHelper {

    /**
     * 通过 get + 首字母大写的属性名 的getter读取属性值
     */
    public static Object getProperty(Object bean, String propertyName) throws ReflectiveOperationException {
        return bean.getClass().getMethod("get" + StringUtils.capitalize(propertyName)).invoke(bean);
    }
}
