package com.bm.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 公共码表，进行公共码表存储
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface PublicDict {
    /**
     * 码表描述
     */
    String descr ();

    /**
     * 码表来源
     */
    String dataSource() default "";
}
