/*
 * A field annotation kept at runtime. It carries a free-text description and a valueProvider name,
 * both empty by default, for reflective code to read.
 */
package com.bm.framework.util.bean;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 类字段描述
 */
@Target(value = { ElementType.FIELD })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Inherited
public @interface BeanFieldDesc {

	String desc() default "";

	String valueProvider() default "";
}
