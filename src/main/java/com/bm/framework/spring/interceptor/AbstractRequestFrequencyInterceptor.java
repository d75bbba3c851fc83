/*
 * Limits how often one user may call an endpoint, counting in Redis. preHandle finds
 * RequestFrequencyLimit on the handler method or else on its controller class. It builds a
 * per-user key from the annotation's key, or from the class and method name. Without a tracked
 * parameter it counts calls within the annotation's period; with one it counts distinct values of
 * that parameter. Over the limit, a JSON error is written and the request stops, and subclasses
 * supply the user id and may override isIgnored.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.annotation.RequestFrequencyLimit;
import com.bm.framework.beans.JsonResponse;
import com.bm.framework.redis.RedisTemplateSupport;
import com.bm.framework.util.codec.Md5Utils;
import com.bm.framework.util.http.ResponseUtil;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.HandlerMapping;
import org.springframework.web.servlet.ModelAndView;

/**
 * 通用接口访问频次拦截器
 */
public abstract class AbstractRequestFrequencyInterceptor implements HandlerInterceptor {

    protected static final Logger LOGGER = LoggerFactory
            .getLogger(AbstractRequestFrequencyInterceptor.class);

    /**
     * Prefix of every counter key; the distinct-value sets add s: after it.
     */
    public static final String REDIS_KEY_PREFIX = "kr.req.ct:";

    private RedisTemplateSupport redisTemplateSupport;


    public void setRedisTemplateSupport(RedisTemplateSupport redisTemplateSupport) {
        this.redisTemplateSupport = redisTemplateSupport;
    }

    public RedisTemplateSupport getRedisTemplateSupport() {
        return redisTemplateSupport;
    }

    /**
     * Checked first in preHandle; returning true skips all limiting for the request.
     */
    protected boolean isIgnored(HttpServletRequest request, HttpServletResponse response,
                                Object handler) {
        return false;
    }

    /***
     * 解析用户主键信息
     */
    protected abstract String extractUserId(HttpServletRequest request);


    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response,
                             Object handler) throws Exception {

        if (isIgnored(request, response, handler)) {
            return true;
        }

        if (handler instanceof HandlerMethod) {
            HandlerMethod method = (HandlerMethod) handler;

            Class<?> controllerClass = method.getBeanType();

            RequestFrequencyLimit anno = method.getMethod().getAnnotation(RequestFrequencyLimit.class);

            if (null == anno) {
                // A method-level annotation wins over the class-level one.
                anno = controllerClass.getAnnotation(RequestFrequencyLimit.class);
            }

            if (null == anno) {
                return true;
            }

            // With an empty key the name is class plus method, such as pkg.Ctl.list; with user 42
            // the suffix becomes pkg.Ctl.list.42.
            StringBuilder methodFullname = new StringBuilder(anno.key());
            if (StringUtils.isEmpty(anno.key())) {
                methodFullname = new StringBuilder(method.getBeanType().getName()).append('.')
                        .append(method.getMethod().getName());
            }

            String userId = extractUserId(request);

            // Both null and empty user ids switch limiting off for the request.
            if (StringUtils.isEmpty(userId)) {
                LOGGER.debug("接口{}开启了用户访问频次限制，但没解析到用户唯一标识，因此，放弃限制！", methodFullname.toString());

                return true;
            }
            String keySuffix = methodFullname.append('.').append(userId).toString();
            String paramValue = null;
            if (StringUtils.isNotEmpty(anno.paramName())) {
                // Path variables are checked before a query or form parameter of the same name,
                // and only the request parameter value is trimmed.
                Map pathVariables =
                        (Map) request.getAttribute(HandlerMapping.URI_TEMPLATE_VARIABLES_ATTRIBUTE);
                if (null != pathVariables && pathVariables.containsKey(anno.paramName())) {
                    paramValue = (String) pathVariables.get(anno.paramName());
                } else {
                    paramValue = StringUtils.trim(request.getParameter(anno.paramName()));
                }
            }
            if (StringUtils.isEmpty(paramValue)) {
                String redisKey = REDIS_KEY_PREFIX + Md5Utils.base64Md5(keySuffix);
                // Example with limit 3: the fourth call within one period gets count 4 and is
                // refused, and refused calls are still counted.
                long count = redisTemplateSupport.incr(redisKey, anno.period(), anno.unit());
                if (count > anno.limit()) {
                    writeErrMsg(request, response, anno, keySuffix);
                    return false;
                }
            } else {
                String redisKey = REDIS_KEY_PREFIX + "s:" + DigestUtils.md5Hex(keySuffix);
                // Example with limit 2: requests pass while the set holds 0, 1 or 2 values. Once
                // it holds 3, every further request is refused, including one repeating a stored
                // value.
                long size = redisTemplateSupport.boundSetOps(redisKey).size();
                if (size > anno.limit()) {
                    writeErrMsg(request, response, anno, keySuffix);
                    return false;
                }
                redisTemplateSupport.boundSetOps(redisKey).add(paramValue);
                // 最新添加的参数无法计算在内，所以可能的实际组合数可能比上限要大1
                if (size < 2) {
                    // Expiry is set only while the size read was 0 or 1 and is never renewed, so
                    // the window runs from the first values rather than sliding.
                    redisTemplateSupport.expire(redisKey, anno.period(), anno.unit());
                }
            }
        }
        return true;
    }

    /**
     * Logs the refused key suffix and writes a JSON failure with the annotation's code, and its
     * message or a default one when errMsg is empty.
     */
    private void writeErrMsg(HttpServletRequest request, HttpServletResponse response,
                             RequestFrequencyLimit anno, String keySuffix) {

        LOGGER.info("deny request:" + keySuffix);
        String msg = StringUtils.isEmpty(anno.errMsg()) ? "您请求的过于频繁，请稍后再试！" : anno.errMsg();
        ResponseUtil.writeJsonResponse(request,response,
                JsonResponse.failed(anno.errCode(), msg));
    }

    /**
     * Prints keys built the way preHandle builds them, one for each key form, from two sample
     * suffixes.
     */
    public static void main(String[] args) {
        System.out.println(REDIS_KEY_PREFIX + "s:" + DigestUtils.md5Hex("company-profile.404"));
        System.out.println(REDIS_KEY_PREFIX + Md5Utils.base64Md5(
                "com.bm.rong.web.controller.company.CompanyEmployeeController.listCompanyEmployee.2041933123"));
    }

    /**
     * No work after the handler, because counters and sets expire on their own in Redis.
     */
    @Override
    public void postHandle(HttpServletRequest request, HttpServletResponse response, Object handler,
            ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(HttpServletRequest request, HttpServletResponse response,
            Object handler, Exception exception) throws Exception {

    }

}
