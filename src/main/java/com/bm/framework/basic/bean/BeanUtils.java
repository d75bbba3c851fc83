/*
 * Converts beans to property maps through JavaBeans introspection, and compares two JSON snapshots
 * of one bean class field by field. compareDiff caches each class's BeanFieldDesc descriptions and
 * takes the class's SuperCompare template from the Spring context stored by setApplicationContext.
 * It then parses both JSON strings and, for each described field, builds a BeanCompareDiffVO whose
 * display text depends on the field type. The context must be injected before compareDiff runs.
 */
package com.bm.framework.basic.bean;

import com.bm.framework.mybatis.IEnumDesc;
import com.bm.framework.util.bean.BeanCompareDiffVO;
import com.bm.framework.util.bean.BeanFieldDesc;
import com.bm.framework.util.bean.BeanHelper;
import com.bm.framework.util.json.FastJsonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.beans.BeanInfo;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class BeanUtils implements ApplicationContextAware {

    private static final Logger logger = LoggerFactory.getLogger(BeanUtils.class);
    /**
     * Per-class cache of field name to BeanFieldDesc description, filled lazily by compareDiff. It
     * is a concurrent map; concurrent first calls for a class may both build an entry, and the
     * last one stored stays.
     */
    private static Map<Class<?>, Map<String, String>> CLASS_FIELD_DESC_MAP = Maps.newConcurrentMap();
    /**
     * Set by Spring through setApplicationContext and read by every compareDiff call; it stays
     * null until this component is initialized.
     */
    private static ApplicationContext applicationContext;

    /**
     * 转换bean对象为map
     * map的key为bean properties
     * map的value为值为对应的值
     */
    public static Map<String, Object> transfomToMap(Object bean) {
        // A null bean gives null rather than an empty map, so transfomToMaps can end up with null
        // entries.
        if (null == bean) {
            return null;
        }
        Map<String, Object> map = new HashMap<>();
        try {
            // Introspection uses the runtime class, so inherited getters count too; a getter
            // getUserName yields the key userName.
            BeanInfo beanInfo = Introspector.getBeanInfo(bean.getClass());
            PropertyDescriptor[] propertyDescriptors = beanInfo.getPropertyDescriptors();
            if (null == propertyDescriptors) {
                return null;
            }
            for (PropertyDescriptor property : propertyDescriptors) {
                String propertyName = property.getName();
                if (propertyName.equals("class")) {
                    continue;
                }
                Method getter = property.getReadMethod();
                // A write-only property has no getter and is left out. Any getter failure lands
                // in the catch below and returns the map filled so far, so a partial map is possible.
                if (null == getter) {
                    continue;
                }
                Object value = getter.invoke(bean);
                map.put(propertyName, value);
            }
        } catch (Exception e) {
            logger.warn("转换bean to map失败", e);
        }
        return map;
    }

    public static List<Map<String, Object>> transfomToMaps(List<Object> beans) {
        // Null or empty input gives an immutable empty list; a null element maps to a null entry
        // rather than being dropped.
        if (CollectionUtils.isEmpty(beans)) {
            return Collections.emptyList();
        }
        List<Map<String, Object>> maps = new ArrayList<>(beans.size());
        for (Object bean : beans) {
            maps.add(transfomToMap(bean));
        }
        return maps;
    }

    /**
     * 对比 json格式的java bean的所有的fields(需要声明注解)的差异，并返回差异字段的/描述/新值
     */
    public static List<BeanCompareDiffVO> compareDiff(String oldBeanJson, String newBeanJson, Class<?> clazz) {

        return compareDiff(oldBeanJson, newBeanJson, clazz, false);

    }


    /**
     * 对比 json格式的java bean的所有的fields(需要声明注解)的差异，并返回差异字段的/描述/新值
     */
    public static List<BeanCompareDiffVO> compareDiff(String oldBeanJson, String newBeanJson, Class<?> clazz, Boolean returnAllFields) {

        Map<String, String> fieldDescMap = CLASS_FIELD_DESC_MAP.get(clazz);
        // Only fields declared directly on clazz are cached and compared; annotated fields of
        // superclasses are never reported.
        Field[] fields = clazz.getDeclaredFields();
        List<BeanCompareDiffVO> list = Lists.newArrayList();

        BeanFieldDesc bfd;

        try {

            // 如果缓存没有加载，则加载
            if (null == fieldDescMap) {
                fieldDescMap = Maps.newHashMap();
                for (Field field : fields) {
                    if (field.isAnnotationPresent(BeanFieldDesc.class)) {
                        bfd = field.getAnnotation(BeanFieldDesc.class);
                        fieldDescMap.put(field.getName(), bfd.desc());
                    }
                }
                // 加入缓存
                CLASS_FIELD_DESC_MAP.put(clazz, fieldDescMap);
            }

            // clazz must be a Spring bean extending SuperCompare; if the context is unset or the
            // lookup or cast fails, the outer catch logs it and an empty list comes back.
            SuperCompare templ = (SuperCompare) applicationContext.getBean(clazz);

            Object oldBean = null;
            Object newBean = null;
            Object oldValue, newValue;

            // A blank new JSON skips all comparison, whatever the old JSON holds.
            if (StringUtils.isNotBlank(newBeanJson)) {

                newBean = FastJsonUtil.parseToClass(newBeanJson, clazz);
                // The template gets the new bean first and then, if it parses, the old bean, so
                // the old bean is the last provider set when both exist.
                templ.setProvider((SuperCompare) newBean);

                if (StringUtils.isNotBlank(oldBeanJson)) {
                    // A blank old JSON, or one parsed to null, leaves oldBean null, so every
                    // non-null new value counts as changed.
                    oldBean = FastJsonUtil.parseToClass(oldBeanJson, clazz);
                    if (null != oldBean) {
                        templ.setProvider((SuperCompare) oldBean);
                    }
                }

                for (Field field : fields) {
                    // Each field has its own try, so one failing field, such as an enum not
                    // implementing IEnumDesc, is logged and skipped while the rest are still
                    // compared.
                    try {
                        // A field without a non-blank cached description is skipped, so only
                        // BeanFieldDesc fields take part.
                        if (StringUtils.isNotBlank(fieldDescMap.get(field.getName()))) {

                            String propertyName = field.getName();
                            // Only wrapper Boolean fields lose an is prefix: a field isDeleted is
                            // read as property Deleted, while primitive boolean fields keep their
                            // name.
                            if (field.getType() == Boolean.class && propertyName.startsWith("is")) {
                                propertyName = propertyName.substring(2);
                            }
                            oldValue = null == oldBean ? null : BeanHelper.getProperty(oldBean, propertyName);
                            newValue = BeanHelper.getProperty(newBean, propertyName);

                            // ObjectUtils.notEqual treats two nulls as equal, so a field null in
                            // both beans is reported only when returnAllFields is true.
                            if (returnAllFields || ObjectUtils.notEqual(oldValue, newValue)) {
                                // 对于枚举值，取枚举值描述作为差异比较结果输出
                                if (field.getType().isEnum()) {
                                    // A null side shows as an empty string; non-null values must
                                    // implement IEnumDesc to supply their description.
                                    BeanCompareDiffVO entry = new BeanCompareDiffVO(field.getName(), fieldDescMap.get(field.getName()), null == oldValue ? "" : ((IEnumDesc) oldValue).getDesc(), null == newValue ? "" : ((IEnumDesc) newValue).getDesc());
                                    // 原始旧值与新值
                                    entry.setRawOldVal(oldValue);
                                    entry.setRawNewVal(newValue);
                                    list.add(entry);
                                }

                                // 对于布尔值，转换为是/否
                                else if (field.getType() == Boolean.class) {
                                    // null and false both show as 否, so a change from null to
                                    // false yields an entry with 否 on both sides while the raw
                                    // values still differ.
                                    String oldBoolName = "否";
                                    String newBoolName = "否";

                                    if (oldValue != null) {
                                        Boolean oldBoolValue = (Boolean) oldValue;
                                        if (oldBoolValue) {
                                            oldBoolName = "是";
                                        }
                                    }

                                    if (newValue != null) {
                                        Boolean newBoolValue = (Boolean) newValue;
                                        if (newBoolValue) {
                                            newBoolName = "是";
                                        }
                                    }
                                    BeanCompareDiffVO entry = new BeanCompareDiffVO(field.getName(), fieldDescMap.get(field.getName()), oldBoolName, newBoolName);
                                    // 原始旧值与新值
                                    entry.setRawOldVal(oldValue);
                                    entry.setRawNewVal(newValue);
                                    list.add(entry);
                                } else {
                                    // Display values come from doGetFieldValue, which may call the
                                    // field's valueProvider; the raw values set below keep the
                                    // property values themselves.
                                    BeanCompareDiffVO entry = new BeanCompareDiffVO(field.getName(), fieldDescMap.get(field.getName()), doGetFieldValue(clazz, oldBean, field, oldValue), doGetFieldValue(clazz, newBean, field, newValue));
                                    if (field.getType() == Date.class) {
                                        entry.setDateFlag(true);
                                    }
                                    // 原始旧值与新值
                                    entry.setRawOldVal(oldValue);
                                    entry.setRawNewVal(newValue);
                                    list.add(entry);
                                }
                            }
                        }

                    } catch (Exception e) {
                        logger.error("比对旧/新json差异异常", e);
                        logger.error("老数据JSON数据：{}", oldBeanJson);
                        logger.error("新数据JSON数据：{}", newBeanJson);
                    }
                }
            }

        } catch (Exception e) {
            // Failures outside the field loop, such as a missing bean or a parse error, are logged
            // with both JSON strings and leave the list empty.
            logger.error("比对旧/新json差异异常", e);
            logger.error("老数据JSON数据：{}", oldBeanJson);
            logger.error("新数据JSON数据：{}", newBeanJson);
        }

        return list;

    }

    /**
     * Returns rawValue when instance is null or valueProvider is empty; otherwise it invokes the
     * public no-argument method of that name on the instance, and falls back to rawValue on any
     * failure. bfd is non-null here because only BeanFieldDesc fields reach this call.
     */
    private static Object doGetFieldValue(Class<?> clazz, Object instance, Field field, Object rawValue) {

        if (null != instance) {

            BeanFieldDesc bfd = field.getAnnotation(BeanFieldDesc.class);
            String valueProvider = bfd.valueProvider();

            if (!valueProvider.isEmpty()) {

                try {
                    Method method = clazz.getMethod(valueProvider);

                    return method.invoke(instance);

                } catch (Exception e) {
                    logger.error(String.format("调用字段 provider,字段名：%s, 扩展方法：%s", field.getName(), valueProvider), e);
                    return rawValue;
                }
            }
        }

        return rawValue;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        // Stores the context statically so the static compareDiff can reach it.
        BeanUtils.applicationContext = applicationContext;
    }
}
