/*
 * Runtime-visible field annotation that gives a key and a column index, which default to an empty
 * string and zero.
 */
package com.bm.framework.util.excel;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExcelColumn {

	public String key() default "";

	public int col() default 0;

}
