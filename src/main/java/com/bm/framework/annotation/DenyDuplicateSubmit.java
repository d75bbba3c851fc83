package com.bm.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.concurrent.TimeUnit;

/**
 * 防重复提交注解
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DenyDuplicateSubmit {
    /**
     * 重复提交间隔时间,默认为6秒
     */
    long interval() default 6;

    /**
     * 时间单位,默认为秒
     */
    TimeUnit unit() default TimeUnit.SECONDS;

    /**
     * 处理完请求后是否释放防重限制锁,默认不释放
     */
    boolean unlockOnComplete() default false;

    /**
     * 重复提交时的错误提示,如未提供则提示请求过于频繁
     */
    String errMsg() default "";

    /**
     * 重复提交时的错误码
     */
    int errCode() default -1;
}
