/*
 * Marks a parameter that must be non-null; each getter named in value must return non-null. name
 * replaces the parameter name in messages.
 */
package com.bm.framework.util.list;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 验证参数
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface ValidateParam {

    String[] value() default  {};//字段不能为空

    String name() default "";



}
