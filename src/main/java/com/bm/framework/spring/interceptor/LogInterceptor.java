/*
 * Adds the current user id to each access-log line after the parameters, -1 when no session is
 * set.
 */
package com.bm.framework.spring.interceptor;

import javax.servlet.http.HttpServletRequest;

public class LogInterceptor extends AccessLogInterceptor {

    @Override
    protected String[] extractCustomFields(final HttpServletRequest request) {
        return new String[] { String.valueOf(UserSessionHolder.getCurrentUid()) };
    }
}
