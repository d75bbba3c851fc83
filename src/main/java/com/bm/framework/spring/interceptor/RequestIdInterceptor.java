/*
 * Copies a non-blank X-Request-Id header into WebRequestIdHolder at the start of each request, and
 * clears the holder when the request completes. A blank or absent header stores nothing, and the
 * request always continues.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.util.http.KrHttpHeaders;
import com.bm.framework.util.http.WebRequestIdHolder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 接收并存储X-Request-Id
 *
 */
public class RequestIdInterceptor implements HandlerInterceptor {
    private static Logger logger = LoggerFactory.getLogger(RequestIdInterceptor.class);

    @Override
    public boolean preHandle(final HttpServletRequest request, final HttpServletResponse response, final Object handler) throws Exception {
        final String xRequestId = request.getHeader(KrHttpHeaders.X_Request_Id);
        // isBlank treats null, empty and whitespace-only headers alike.
        if (StringUtils.isBlank(xRequestId)) {
            return true;
        }

        // 存储X-Request-Id到WebRequestIdHolder中
        WebRequestIdHolder.setWebRequestId(xRequestId);
        logger.debug("Set X-Request-Id[{}] to WebRequestIdHolder", xRequestId);
        return true;
    }

    @Override
    public void postHandle(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(final HttpServletRequest request, final HttpServletResponse httpServletResponse, final Object handler, final Exception e) throws Exception {
        // This runs for every request, whether or not preHandle stored a value, so no id set for
        // this request remains after it.
        WebRequestIdHolder.clearWebRequestId();
    }
}
