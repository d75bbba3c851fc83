/*
 * Builds one access-log line per request from Spring MVC interceptor callbacks. preHandle stores a
 * start timestamp as a request attribute. afterCompletion reads it back to get the elapsed
 * milliseconds, joins the method, URI, parameters and the enabled optional fields with the
 * separator, and logs the line at info level. No line is written when the HTTP method is in the
 * ignored set, or when the handler method or its controller carries IgnoreAccessLog. Subclasses
 * add fields by overriding extractCustomFields.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.annotation.IgnoreAccessLog;
import com.bm.framework.util.http.IpUtil;
import com.bm.framework.util.http.KrHttpHeaders;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 产生访问日志(access log)信息
 *
 */
public class AccessLogInterceptor implements HandlerInterceptor {
    /**
     * The field is static and setLoggerName reassigns it, so a new name takes effect for every
     * instance of this class, not only the configured one.
     */
    private static Logger logger = LoggerFactory.getLogger(AccessLogInterceptor.class);
    /**
     * Request attribute key that carries the start time from preHandle to afterCompletion of the
     * same request.
     */
    private static final String COST_TIME_ATTRIBUTE_NAME = "_kr_access_log_interceptor_cost_time_";
    private String separator = "|";
    private boolean includeUserAgent = false;
    private boolean includeReferer = false;
    private boolean includeIp = false;
    private boolean includeRequestId = true;
    private boolean includeCostTime = true;
    /**
     * Holds HTTP method names as Strings, matching what getMethod() returns; null means no method
     * is ignored.
     */
    private Set<String> ignoredMethods;

    public void setLoggerName(final String name) {
        logger = LoggerFactory.getLogger(name);
    }

    public void setSeparator(final String separator) {
        this.separator = separator;
    }

    public void setIncludeUserAgent(final boolean includeUserAgent) {
        this.includeUserAgent = includeUserAgent;
    }

    public void setIncludeReferer(final boolean includeReferer) {
        this.includeReferer = includeReferer;
    }

    public void setIncludeIp(final boolean includeIp) {
        this.includeIp = includeIp;
    }

    public void setIncludeCostTime(final boolean includeCostTime) {
        this.includeCostTime = includeCostTime;
    }

    /**
     * Each call replaces the whole set, while a null or empty argument returns early and keeps the
     * previous set. The initial capacity is length*4/3, so 3 methods give 4.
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

    protected boolean isIncludeIp() {
        return includeIp;
    }

    protected boolean isIncludeReferer() {
        return includeReferer;
    }

    protected boolean isIncludeUserAgent() {
        return includeUserAgent;
    }

    protected boolean isIncludeCostTime() {
        return includeCostTime;
    }

    protected boolean isMethodIgnored(final HttpServletRequest request) {
        if (null == this.ignoredMethods) {
            return false;
        }

        return this.ignoredMethods.contains(request.getMethod());
    }

    protected String[] extractCustomFields(final HttpServletRequest request) {
        return null;
    }

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
        if (isMethodIgnored(request)) {
            return true;
        }
        // The timestamp is recorded only when cost time is enabled, and afterCompletion leaves out
        // the cost field when this attribute is absent.
        if (isIncludeCostTime()) {
            request.setAttribute(COST_TIME_ATTRIBUTE_NAME, System.currentTimeMillis());
        }
        return true;
    }

    @Override
    public void postHandle(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(final HttpServletRequest request, final HttpServletResponse httpServletResponse, final Object handler, final Exception e) throws Exception {
        if (isMethodIgnored(request)) {
            return;
        }
        // Only HandlerMethod handlers are checked for IgnoreAccessLog; other handler types are
        // logged unless their HTTP method is ignored.
        if (handler instanceof HandlerMethod) {
            final HandlerMethod handlerMethod = (HandlerMethod) handler;
            final Class<?> controllerClass = handlerMethod.getBeanType();
            if (handlerMethod.getMethod().isAnnotationPresent(IgnoreAccessLog.class) || controllerClass.isAnnotationPresent(IgnoreAccessLog.class)) {
                return;
            }
        }

        final StringBuilder logLine = new StringBuilder();
        try {
            // With the default flags, GET /a?x=1&x=2&y=3 taking 12 ms with request id r1 gives
            // GET|/a|x=1,2&y=3|12|r1, and the parameters appear in the order of getParameterMap's
            // entries.
            logLine.append(request.getMethod()).append(this.separator).append(request.getRequestURI());
            final Map<String, String[]> paramMap = request.getParameterMap();
            // The separator is appended even when there are no parameters, so the empty field
            // keeps its position, e.g. GET|/a||12|r1.
            logLine.append(separator);
            if (MapUtils.isNotEmpty(paramMap)) {
                boolean first = true;
                for (final Map.Entry<String, String[]> entry : paramMap.entrySet()) {
                    if (!first) {
                        logLine.append('&');
                    }
                    // Repeated values of one name are joined with commas, so x=1&x=2 is written as
                    // x=1,2.
                    logLine.append(entry.getKey()).append('=').append(StringUtils.join(entry.getValue(), ','));
                    first = false;
                }
            }
            final String[] customFields = extractCustomFields(request);
            // A null array adds nothing, and an empty array still adds one separator followed by
            // an empty join.
            if (null != customFields) {
                logLine.append(this.separator).append(StringUtils.join(customFields, this.separator));
            }
            if (isIncludeIp()) {
                logLine.append(this.separator).append(IpUtil.getRealIp(request));
            }
            if (isIncludeUserAgent()) {
                // A missing header, here and in the referer and request-id fields below, is
                // appended by StringBuilder as the literal text null.
                logLine.append(this.separator).append(request.getHeader("User-Agent"));
            }
            if (isIncludeReferer()) {
                logLine.append(this.separator).append(request.getHeader("Referer"));
            }

            if (isIncludeCostTime()) {
                final Long start = (Long) request.getAttribute(COST_TIME_ATTRIBUTE_NAME);
                // start is null when preHandle did not store it, for example if cost time was
                // enabled after that request's preHandle had run, and the field is then left out.
                if (null != start) {
                    final long cost = System.currentTimeMillis() - start;
                    logLine.append(this.separator).append(cost);
                }
            }
            if (isIncludeRequestId()) {
                logLine.append(this.separator).append(request.getHeader(KrHttpHeaders.X_Request_Id));
            }

            // Any exception while building or writing the line is caught, so nothing escapes
            // afterCompletion and the line is simply not written.
            logger.info(logLine.toString());
        } catch (Exception ignore) {
        }
    }

    public boolean isIncludeRequestId() {
        return includeRequestId;
    }

    public void setIncludeRequestId(final boolean includeRequestId) {
        this.includeRequestId = includeRequestId;
    }
}
