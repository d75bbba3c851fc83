/*
 * Read by MethodValidateParamAop on annotated methods: value is logged as the description, logFlag
 * turns the start and end logs on or off, and validateParamFlag turns the @ValidateParam checks on
 * or off.
 */
package com.bm.framework.util.list;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/***
 * 方法验证
 */


@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
@Inherited
@Documented
public @interface MethodValidateAnnotation {

    String value() default "";//描述

    boolean logFlag() default true; //日志开关

     boolean validateParamFlag() default true; //参数验证开关

}
