/*
 * Copies property values from one object into a new instance of another class by calling matching
 * getters and setters through reflection. It also turns enums that implement IEnumDesc into
 * name-to-description maps. convertObjectUtil walks the source class's fields, reads each by
 * getter from the source and the target, and sets the target only where the target is still unset.
 * Enum-typed properties are matched across enum types by their integer getValue(). The list
 * variants fold each element through the same conversion. The package-visible getter helper is
 * also used by the validation aspect and ObjectToStringUtil.
 */
package com.bm.framework.util.list;

import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.mybatis.IEnumObject;
import com.google.common.base.Defaults;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.springframework.util.StringUtils;

/**
 * 通过get/set方法把一个对象中的属性值拷贝到另一个类的对象里
 * 使用时注意get方法
 */
public class ConvertObjectUtil {

    private static final String ENUM_METHOD_NAME = "getValue";

    /**
     * If no class has this name, prints the stack trace and returns null.
     */
    public static Map<String, String> enumToNameDescMap(String enumPath) {
        try {
            Class aClass = Class.forName(enumPath);
            return enumToNameDescMap(aClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Enum constants are public static fields, so getFields lists them. A non-enum class gives an
     * empty map. A constant that does not implement IEnumDesc, or a public field that is not a
     * constant, makes valueOf or the cast throw, and the whole result becomes null.
     */
    public static Map<String, String> enumToNameDescMap(Class enumClass) {
        try {
            Map<String, String> result = new HashMap<>();
            if (enumClass.isEnum()) {
                Field[] fields = enumClass.getFields();
                for (Field f : fields) {
                    Enum enu = Enum.valueOf(enumClass, f.getName());
                    result.put(f.getName(), ((IEnumDesc) enu).getDesc());
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Groups constants by the name of the enum that getObject() returns. Each entry is a map with
     * "key" set to the constant name and "value" set to its description. For example, constants A
     * and B that both point to X.P give {"P": [{key:A,…},{key:B,…}]}.
     */
    public static Map<String, List<Map<String, String>>> enumToNameEnumMap(Class enumClass) {
        try {
            Map<String, List<Map<String, String>>> result = new HashMap<>();
            if (enumClass.isEnum()) {
                Field[] fields = enumClass.getFields();
                for (Field f : fields) {
                    Enum enu = Enum.valueOf(enumClass, f.getName());
                    Enum enumObject = ((IEnumObject) enu).getObject();
                    Map<String, String> stringStringMap = new HashMap<>();
                    stringStringMap.put("key", enu.name());
                    stringStringMap.put("value", ((IEnumDesc) enu).getDesc());
                    List<Map<String, String>> arry;
                    // The first constant of a group creates and registers its list; later ones
                    // append to that same list.
                    if (result.containsKey(enumObject.name())) {
                        arry = result.get(enumObject.name());
                    } else {
                        arry = new ArrayList<>();
                        result.put(enumObject.name(), arry);
                    }
                    arry.add(stringStringMap);
                }
            }
            return result;
        } catch (Exception e) {
            return null;
        }
    }

    public static <B, T> T convertObjectUtil(B b, Class<T> clzz) {
        return convertObjectUtil(b, clzz, new HashMap<>(), null);
    }

    public static <B, T> T convertObjectUtil(B b, Class<T> clzz, Function<B, T> fun) {
        return convertObjectUtil(b, clzz, new HashMap<>(), fun);
    }


    /**
     * 拷贝对象
     *
     * @param b            被拷贝对象
     * @param clzz         目标类class
     * @param convertFields 相同字段类型的名字不一样 通过该字段指定 key=被拷贝方属性名,value=目标方属性名
     * @return
     */
    public static <B, T> T convertObjectUtil(B b, Class<T> clzz, Map<String, String> convertFields, Function<B, T> fun) {
        // Covers the source's own fields and its superclasses' fields. Each one is written to the
        // target property of the same name unless convertFields maps it to another name.
        List<Field> list = getAllField(b.getClass());
        T t = null;
        try {
            // Values the supplied function sets on the new target are kept, because only unset
            // target properties are overwritten below.
            if (fun != null) {
                t = fun.apply(b);
            } else {
                t = clzz.newInstance();
            }

            for (Field field : list) {
                // A missing getter, or one that throws, yields null here, so that field is
                // skipped.
                Object value = invokeGetMethod(b, field);
                Object tValue = invokeGetMethod(t, field);
                // A primitive field still at its default, such as 0, counts as not set.
                if (null != value && (tValue == null || tValue.equals(Defaults.defaultValue(field.getType())))) {
                    String convertField = convertFields.get(field.getName());//如果名字不同通过map获取新值名称
                    if (StringUtils.isEmpty(convertField)) {
                        invokeSetMethod(t, field, value);
                    } else {
                        invokeSetMethod(t, field, value, convertField);
                    }
                }
            }
            return t;
        } catch (Exception e) {
            try {
                return convertEnumUtil(b, clzz);
            } catch (Exception e1) {
                return t;
            }
        }

    }


    /**
     * Collects the class's own declared fields, including private and static ones, then those of
     * each superclass up to but not including Object.
     */
    private static List<Field> getAllField(Class clzz) {
        List<Field> list = new ArrayList<>();
        Field[] declaredFields = clzz.getDeclaredFields();
        list.addAll(Arrays.asList(declaredFields));
        while (true) {
            if (clzz == null || clzz.getSuperclass() == null || Object.class.equals(clzz.getSuperclass())) {
                break;
            }
            list.addAll(Arrays.asList(clzz.getSuperclass().getDeclaredFields()));
            clzz = clzz.getSuperclass();
        }
        return list;
    }

    /**
     * Reads the source's getValue() and returns the target constant with the same value, or null
     * if none matches. Both values are cast to int, so each must be an Integer. A non-enum clzz
     * makes the loop throw, and every caller catches that.
     */
    private static <B, T> T convertEnumUtil(B b, Class<T> clzz) throws Exception {
        Object value = b.getClass().getMethod(ENUM_METHOD_NAME).invoke(b);
        for (T e : clzz.getEnumConstants()) {
            Object enumValue = clzz.getMethod(ENUM_METHOD_NAME).invoke(e);
            if ((int) enumValue == (int) value) {
                return e;
            }
        }
        return null;
    }


    /**
     * Each element is converted on its own with an empty rename map. The result keeps the input
     * order, and the input list is not modified because foldLeft works on a copy.
     */
    public static <B, T> List<T> convertObjectListUtil(List<B> list, Class<T> clzz) {
        return ListUtil.foldLeft(new LinkedList<>(), ((Function<LinkedList<T>, Function<B, LinkedList<T>>>) x -> y -> addList(x, y, clzz, new HashMap<>(), null)), list);

    }

    public static <B, T> List<T> convertObjectListUtil(List<B> list, Class<T> clzz, Function<B, T> fun) {
        return ListUtil.foldLeft(new LinkedList<>(), ((Function<LinkedList<T>, Function<B, LinkedList<T>>>) x -> y -> addList(x, y, clzz, new HashMap<>(), fun)), list);

    }

    public static <B, T> List<T> convertObjectListUtil(List<B> list, Class<T> clzz, Map<String, String> convertFields) {
        return ListUtil.foldLeft(new LinkedList<>(), ((Function<LinkedList<T>, Function<B, LinkedList<T>>>) x -> y -> addList(x, y, clzz, convertFields, null)), list);

    }

    /**
     * Adds null results too, so the output always has one entry per input element.
     */
    private static <T, B> LinkedList<T> addList(LinkedList<T> x, B y, Class<T> clzz, Map<String, String> convertFields, Function<B, T> fun) {
        T t = convertObjectUtil(y, clzz, convertFields, fun);
        x.add(t);
        return x;
    }

    static <B> Object invokeGetMethod(B b, Field field) {
        return invokeGetMethod(b, field.getName());
    }

    /**
     * The getter name is "get" plus the name with its first letter capitalised, e.g. userName
     * gives getUserName. Any failure returns null, so callers cannot tell a missing getter from a
     * null value.
     */
    static <B> Object invokeGetMethod(B b, String fieldName) {
        String getMethodName = getGetAndSetMethodName(fieldName, "get");
        try {
            Method method = b.getClass().getMethod(getMethodName);
            return method.invoke(b);
        } catch (Exception e) {
            return null;
        }

    }

    private static <B> void invokeSetMethod(B b, Field field, Object value) {
        invokeSetMethod(b, field, value, field.getName());
    }

    /**
     * fieldName can differ from field when a rename is given. The enum check uses the source
     * field's type, while the setter parameter type is the declared type of fieldName in the
     * target hierarchy.
     */
    private static <B> void invokeSetMethod(B b, Field field, Object value, String fieldName) {
        String setMethodName = getGetAndSetMethodName(fieldName, "set");
        try {
            if (field.getType().isEnum()){
                value=   convertEnumUtil(value,getFieldType(fieldName, b.getClass()));
            }
            b.getClass().getMethod(setMethodName, getFieldType(fieldName, b.getClass())).invoke(b, value);
        } catch (Exception e) {
            try {
                // The fallback looks only at the target's direct superclass. If it also fails, the
                // property silently stays unset.
                b.getClass().getMethod(setMethodName, b.getClass().getSuperclass().getDeclaredField(fieldName).getType()).invoke(b, value);
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Searches c, then its superclasses, for a declared field of this name, and returns null once
     * Object is reached.
     */
    private static Class getFieldType(String fieldName, Class c) throws NoSuchFieldException {
        if (c.equals(Object.class)) {
            return null;
        }
        Field declaredField = null;
        try {
            declaredField = c.getDeclaredField(fieldName);
        } catch (Exception e) {

        }

        if (declaredField == null) {
            return getFieldType(fieldName, c.getSuperclass());
        }
        return declaredField.getType();

    }

    private static String getGetAndSetMethodName(String fieldName, String tag) {
        String str = fieldName.substring(0, 1).toUpperCase() + fieldName.substring(1);
        return tag + str;
    }


}
