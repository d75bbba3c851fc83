package com.bm.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 请求频率限制注解,在直接标记指定方法的请求频率
 */
@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface RequestFrequencyLimit {
    /**
     * 限制标识,默认空串
     */
    String key() default "";

    /**
     * 限制次数,默认100次
     */
    int limit() default 100;

    /**
     * 统计周期,默认1
     */
    long period() default 1;

    /**
     * 统计周期单位(默认:天),可根据需求自行更改为小时|分钟等
     */
    TimeUnit unit() default TimeUnit.DAYS;

    /**
     * 超过访问次数时的错误提示
     */
    String errMsg() default "";

    /**
     * 超过访问次数时的错误码
     */
    int errCode() default 1;
    /**
     * 区分不同访问组的参数名
     */
    String paramName() default "";
}
