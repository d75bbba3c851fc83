/*
 * Base MVC interceptor for login checks. It lets through any handler that is not a controller
 * method, and any method marked to skip the login check; every other request goes to the
 * subclass's preProcess, whose answer decides whether handling continues.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.util.spring.HandlerMethodUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

/**
 * 登录校验拦截器基类:非处理器方法与忽略登录校验的方法直接放行,其余交给preProcess
 */
public abstract class AbstractLoginInterceptor implements HandlerInterceptor {

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
        // The instanceof test comes first, so the casts are only made on HandlerMethod handlers.
        if (!(handler instanceof HandlerMethod) || HandlerMethodUtil.isIgnoreLoginCheck((HandlerMethod) handler)) {
            return true;
        }
        return preProcess(request, response, (HandlerMethod) handler);
    }

    public abstract boolean preProcess(HttpServletRequest request, HttpServletResponse response, HandlerMethod handler) throws Exception;
}
