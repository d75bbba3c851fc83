/*
 * Runtime annotation for types, holding one required string that reflection can read while the
 * program runs.
 */
package com.bm.framework.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * DB Entity的分库分表Key
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface ShardBy {
    String value ();

}
