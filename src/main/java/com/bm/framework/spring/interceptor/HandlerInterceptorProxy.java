/*
 * Pairs an interceptor with a path, exclude patterns and an order defaulting to Integer.MAX_VALUE;
 * Lombok generates the accessors, and the setters return this.
 */
package com.bm.framework.spring.interceptor;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.web.servlet.HandlerInterceptor;

@Data
@Accessors(chain = true)
public class HandlerInterceptorProxy {
    private HandlerInterceptor handlerInterceptor;
    private String path;
    private String[] exclude;
    private int order = Integer.MAX_VALUE;
}
