/*
 * Rejects a repeated write request from the same user while an identical earlier one holds a Redis
 * lock. For handler methods annotated with DenyDuplicateSubmit, preHandle builds a key from user
 * id, HTTP method, URI and parameters, then tries to lock it for the annotation's interval. A
 * failed lock writes a JSON error and stops the request. With unlockOnComplete the key goes into a
 * request attribute so afterCompletion can release it; otherwise it lasts until it expires.
 * setRedisTemplateSupport must be called before any annotated request arrives.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.annotation.DenyDuplicateSubmit;
import com.bm.framework.beans.JsonResponse;
import com.bm.framework.redis.RedisTemplateSupport;
import com.bm.framework.util.codec.Md5Utils;
import com.bm.framework.util.http.ResponseUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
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

public abstract class AbstractDuplicateSubmitInterceptor implements HandlerInterceptor {

    protected static Logger logger = LoggerFactory
            .getLogger(AbstractDuplicateSubmitInterceptor.class);

    /**
     * 重复提交拦截器缓存key
     */
    private static final String LOCK_KEY =
            "_kr_duplicate_submit_interceptor_lock_key_";

    private RedisTemplateSupport redisTemplateSupport;

    //需要开启重复提交验证的http方法，默认为POST和PUT
    private Set<String> includedMethods = Sets.newHashSet(HttpMethod.POST.name(), HttpMethod.PUT.name());

    public void setRedisTemplateSupport(RedisTemplateSupport redisTemplateSupport) {
        this.redisTemplateSupport = redisTemplateSupport;
    }

    /**
     * Replaces the default set, while a call with no arguments or null keeps the current methods.
     * Names are compared with request.getMethod(), for example POST.
     */
    public void setIncludedMethods(HttpMethod... methods) {
        if (ArrayUtils.isEmpty(methods)) {
            return;
        }
        includedMethods = Sets.newHashSetWithExpectedSize(methods.length);
        for (HttpMethod method : methods) {
            includedMethods.add(method.name());
        }
    }

    /***
     * 获取当前用户ID
     */
    protected abstract String extractUserId(HttpServletRequest request);

    private boolean isMethodIgnored(HttpServletRequest request) {
        return !includedMethods.contains(request.getMethod());
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {
        if (isMethodIgnored(request)) {
            return true;
        }

        if (!(handler instanceof HandlerMethod)) {
            return true;
        }

        HandlerMethod handlerMethod = (HandlerMethod) handler;

        DenyDuplicateSubmit anno = handlerMethod.getMethod().getAnnotation(DenyDuplicateSubmit.class);

        if (null == anno) {
            return true;
        }

        String userId = extractUserId(request);


        // A null user id lets the request through unchecked; an empty id is not treated this way.
        if (null == userId) {
            logger.warn("重复提交拦截器发现当前用户id为null，放弃拦截");
            return true;
        }

        // Example: user 7, POST /a, params b=[1,2] and a=[3] give 7POST/aa3b12. Sorting the keys
        // makes parameter order irrelevant, and several values of one key are joined with no
        // separator.
        StringBuilder sb = new StringBuilder(userId);
        sb.append(request.getMethod()).append(request.getRequestURI());

        Map<String, String[]> paramMap = request.getParameterMap();
        if (MapUtils.isNotEmpty(paramMap)) {
            List<String> keys = Lists.newArrayList(paramMap.keySet());
            Collections.sort(keys);
            for (String key : keys) {
                sb.append(key).append(StringUtils.join(paramMap.get(key), ""));
            }
        }

        // Hashing keeps the Redis key the same length whatever the number and size of the
        // parameters.
        String lockKey = "duplicate_submit_lock_:" + Md5Utils.base64Md5(sb.toString());

        logger.debug(lockKey);

        // The lock lasts for anno.interval() in anno.unit(); a false result is handled as a
        // duplicate submission.
        boolean lockSuccess = getRedisTemplateSupport().tryLock(lockKey, anno.interval(), anno.unit());

        if (!lockSuccess) {
            String msg = StringUtils.isEmpty(anno.errMsg()) ? "不能重复提交，请稍后再试！" : anno.errMsg();

            ResponseUtil.writeJsonResponse(request, response,
                    JsonResponse.failed(anno.errCode(), msg));
            return false;
        }

        // Without this attribute afterCompletion finds nothing to release, and the key stays until
        // its interval passes.
        if (anno.unlockOnComplete()) {
            request.setAttribute(LOCK_KEY, lockKey);
        }

        return true;
    }

    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
                           ModelAndView modelAndView) throws Exception {

    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
                                Object handler, Exception exception) throws Exception {
        // Also called when the handler threw, so a stored key is released on errors as well;
        // requests without a stored key are left alone.
        String lockKey = (String) request.getAttribute(LOCK_KEY);

        if (StringUtils.isNotEmpty(lockKey)) {
            getRedisTemplateSupport().unlock(lockKey);
        }

    }

    public RedisTemplateSupport getRedisTemplateSupport() {
        return redisTemplateSupport;
    }
}
