/*
 * Keys the duplicate-submit check to the thread's current user; the constructor passes Redis
 * support to the parent, and extractUserId returns "-1" without a session.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.redis.RedisTemplateSupport;

import javax.servlet.http.HttpServletRequest;

public class DuplicateSubmitInterceptor extends AbstractDuplicateSubmitInterceptor {
    public DuplicateSubmitInterceptor(final RedisTemplateSupport redisClient) {
        setRedisTemplateSupport(redisClient);
    }

    @Override
    protected String extractUserId(final HttpServletRequest request) {
        return String.valueOf(UserSessionHolder.getCurrentUid());
    }
}
