package com.bm.framework.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 数据源选择
 */
@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DataSource {
    /**
     * 是否使用从库
     */
    boolean useSlave();

    /**
     * 多读时使用，标注从库ID，默认无表示选择默认读
     */
    String slaveKey() default "";
}
