/*
 * Renders objects as log text. Objects of classes under the com.bm package are expanded field by
 * field through their getters, recursively. Everything else uses toString().
 */
package com.bm.framework.util.list;

import java.lang.reflect.Field;
import java.util.Collection;

public class ObjectToStringUtil {

    public static final String BASE_PACKAGE = "com.bm";

    /***
     * 集合转换为字符串
     * @param collection
     * @return
     */
    public static String ArrayObjectToString(Collection collection) {
        // A comma goes before every element after the first, because the buffer is longer than "["
        // once anything has been appended.
        StringBuilder result = new StringBuilder("[");
        for (Object obj : collection) {
            if (result.length() > 1) {
                result.append(",");
            }
            result.append(objectToString(obj));
        }
        result.append("]");
        return result.toString();
    }

    /***
     *对象转换为字符串
     * @param obj
     * @return
     */
    public static String objectToString(Object obj) {

        return objectToString(null, obj);
    }

    public static String objectToString(String name, Object obj) {
        if (obj == null) {
            return "null";
        }
        Class<?> aClass = obj.getClass();
        if (!aClass.getName().startsWith(BASE_PACKAGE)) {
            return obj.toString();
        }
        StringBuilder result = new StringBuilder(name == null ? "" : name + " :");
        result.append(" {");
        // Only the class's own declared fields are rendered; superclass fields are not. Fields
        // whose getter yields null are left out.
        Field[] fields = aClass.getDeclaredFields();
        for (Field field : fields) {
            try {
                Object fieldValue = ConvertObjectUtil.invokeGetMethod(obj, field);
                if (fieldValue != null) {
                    result.append(String.format("\"%s\":\"%s\",", field.getName(), objectToString(field.getName(), fieldValue)));

                }
            } catch (Exception e) {
            }
        }
        // Drops the trailing comma. For example, id=1 and name=null give ` {"id":"1"} `.
        if (result.length() - 1 == result.lastIndexOf(",")) {
            return result.substring(0, result.length() - 1) + "} ";
        }
        return result.append("} ").toString();

    }
}
