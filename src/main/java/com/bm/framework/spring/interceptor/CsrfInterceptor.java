/*
 * Rejects handler-method requests whose Referer host is not accepted by KrDomainUtil.isbmDomain,
 * answering with HTTP 403 and a JSON failure body. preHandle first passes non-HandlerMethod
 * handlers, then requests whose HTTP method is ignored, then handlers whose method or controller
 * carries IgnoreCsrfCheck. Every other request goes through checkRequest. checkRequest,
 * checkRefererHost and getHost are protected, so a subclass can change the rule.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.annotation.IgnoreCsrfCheck;
import com.bm.framework.beans.JsonResponse;
import com.bm.framework.util.http.KrDomainUtil;
import com.bm.framework.util.http.ResponseUtil;
import com.google.common.collect.Sets;

import java.net.URI;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class CsrfInterceptor implements HandlerInterceptor {
    private static Logger logger = LoggerFactory.getLogger(CsrfInterceptor.class);
    /**
     * The set starts empty, so no method is ignored until setIgnoredMethods is called. Names are
     * stored as Strings that match getMethod().
     */
    protected Set<String> ignoredMethods = Sets.newHashSet();

    /**
     * Each call replaces the set, and a null or empty argument keeps the current one.
     */
    public void setIgnoredMethods(final HttpMethod... methods) {
        if (ArrayUtils.isEmpty(methods)) {
            return;
        }
        ignoredMethods = new HashSet<String>(methods.length * 4 / 3);
        for (final HttpMethod method : methods) {
            ignoredMethods.add(method.name());
        }
    }

    protected boolean isMethodIgnored(final HttpServletRequest request) {
        if (null == this.ignoredMethods) {
            return false;
        }

        return this.ignoredMethods.contains(request.getMethod());
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {

        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        if (isMethodIgnored(request)) {
            return true;
        }

        final HandlerMethod handlerMethod = (HandlerMethod) handler;
        if (isIgnoreCsrfCheck(handlerMethod)) {
            return true;
        }

        if (checkRequest(request)) {
            return true;
        }

        writeError(request, response);

        // Returning false stops Spring from invoking the handler, and the 403 response has already
        // been written by this point.
        return false;
    }

    protected boolean checkRequest(final HttpServletRequest request) {
        final String referer = request.getHeader("Referer");
        final String refHost = getHost(referer);
        if (checkRefererHost(refHost)) {
            return true;
        }
        logger.warn("csrf_illegal uri:{},referer:{}", request.getRequestURI(), referer);
        return false;
    }

    protected boolean checkRefererHost(final String refHost) {
        if (KrDomainUtil.isbmDomain(refHost)) {
            return true;
        }
        return false;
    }

    /**
     * A malformed Referer gives a null host, like a missing one, so the request gets the 403 reply.
     */
    protected String getHost(final String referer) {
        try {
            return StringUtils.isNotBlank(referer) ? URI.create(referer).getHost() : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void writeError(final HttpServletRequest request, final HttpServletResponse response) {
        response.setStatus(HttpStatus.FORBIDDEN.value());
        // The JSON code is the negated status, -403, and the HTTP status is set on the response
        // before the body is written.
        ResponseUtil.writeJsonResponse(request, response, JsonResponse.failed(-HttpStatus.FORBIDDEN.value(), "非法来源请求！"));
    }

    @Override
    public void postHandle(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final Exception e) throws Exception {
    }

    /**
     * Returns true when either the handler method or its controller class carries IgnoreCsrfCheck,
     * so the class annotation exempts every handler of that controller.
     */
    public boolean isIgnoreCsrfCheck(final HandlerMethod handlerMethod) {
        final Class<?> controllerClass = handlerMethod.getBeanType();
        if (!(handlerMethod.getMethod().isAnnotationPresent(IgnoreCsrfCheck.class) || controllerClass.isAnnotationPresent(IgnoreCsrfCheck.class))) {
            return false;
        }
        return true;
    }
}
