/*
 * Reads the skip-check annotations of a Spring MVC handler, looking at both the handler method and
 * its controller class, so one annotation on the class covers every endpoint in it. Permission
 * checks are skipped for IgnoreLoginCheck as well as IgnorePermissionCheck.
 * getPermissionCheckedHandlerMethods uses that rule to reduce all mapped handlers to those that
 * still need a permission check.
 */
package com.bm.framework.util.spring;

import com.bm.framework.annotation.IgnoreLoginCheck;
import com.bm.framework.annotation.IgnorePermissionCheck;
import com.bm.framework.annotation.IgnoreXssCheck;
import com.google.common.collect.Maps;

import java.util.Map;

import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public abstract class HandlerMethodUtil {

    public static boolean isIgnoreLoginCheck(HandlerMethod handlerMethod) {
        Class<?> controllerClass = handlerMethod.getBeanType();
        if (handlerMethod.getMethod().isAnnotationPresent(IgnoreLoginCheck.class) ||
            controllerClass.isAnnotationPresent(IgnoreLoginCheck.class)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIgnoreXssCheck(HandlerMethod handlerMethod) {
        Class<?> controllerClass = handlerMethod.getBeanType();
        if (handlerMethod.getMethod().isAnnotationPresent(IgnoreXssCheck.class) ||
            controllerClass.isAnnotationPresent(IgnoreXssCheck.class)) {
            return true;
        } else {
            return false;
        }
    }

    public static boolean isIgnorePermissionCheck(HandlerMethod method) {
        Class<?> controllerClass = method.getBeanType();
        // An endpoint that needs no login is also treated as needing no permission check, so
        // IgnoreLoginCheck alone is enough to skip it.
        if (method.getMethod().isAnnotationPresent(IgnoreLoginCheck.class) ||
                controllerClass.isAnnotationPresent(IgnoreLoginCheck.class)) {
            return true;
        }
        if (method.getMethod().isAnnotationPresent(IgnorePermissionCheck.class) ||
                controllerClass.isAnnotationPresent(IgnorePermissionCheck.class)) {
            return true;
        }
        return false;
    }

    /**
     * check all permission required methods
     * @param handlerMapping from spring
     * @return {@link HandlerMethod}
     */
    public static Map<RequestMappingInfo, HandlerMethod> getPermissionCheckedHandlerMethods(RequestMappingHandlerMapping handlerMapping) {
        // Builds a new map rather than removing entries from the mapping's own map; the expected
        // size is the full handler count, an upper bound for the result.
        Map<RequestMappingInfo, HandlerMethod> handlerMethods = handlerMapping.getHandlerMethods();
        Map<RequestMappingInfo, HandlerMethod> permissionRequiredMethods = Maps.newHashMapWithExpectedSize(handlerMethods.size());
        for (Map.Entry<RequestMappingInfo, HandlerMethod> entry : handlerMethods.entrySet()) {
            // Example: if the controller class is marked IgnorePermissionCheck, none of its
            // methods appear in the result, whatever annotations the methods themselves carry.
            if (HandlerMethodUtil.isIgnorePermissionCheck(entry.getValue())) {
                continue;
            }
            permissionRequiredMethods.put(entry.getKey(), entry.getValue());
        }
        return permissionRequiredMethods;
    }
}
