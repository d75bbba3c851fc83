/*
 * Authenticates requests from a CAS principal and publishes the resulting UserSession in
 * UserSessionHolder, for later interceptors and handlers on the same thread. preProcess takes the
 * principal from the request, or from the wrapped request when a Spring Security wrapper holds
 * none. It reads the principal's email attribute and asks the constructor-supplied callback for
 * the session. afterCompletion clears the session so it does not carry over to the thread's next
 * request.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.exception.BusinessException;

import java.security.Principal;
import java.util.Optional;
import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jasig.cas.client.authentication.AttributePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.security.web.servletapi.SecurityContextHolderAwareRequestWrapper;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.ModelAndView;

/**
 * 用户登陆校验拦截器
 *
 */
public class LoginInterceptor extends AbstractLoginInterceptor {
    private static Logger logger = LoggerFactory.getLogger(LoginInterceptor.class);
    private Function<String, UserSession> callback;

    public LoginInterceptor(final Function<String, UserSession> callback) {
        this.callback = callback;
    }

    @Override
    public boolean preProcess(final HttpServletRequest request, final HttpServletResponse response, final HandlerMethod handler) throws Exception {
        logger.debug("login interceptor...");
        // When the wrapper reports no principal, the underlying request is checked as a fallback.
        Principal userPrincipal = request.getUserPrincipal();
        if(userPrincipal == null && request instanceof SecurityContextHolderAwareRequestWrapper){
        	SecurityContextHolderAwareRequestWrapper wrapper = (SecurityContextHolderAwareRequestWrapper) request;
        	HttpServletRequest wrappedRequest = (HttpServletRequest)wrapper.getRequest();
        	userPrincipal= wrappedRequest.getUserPrincipal();
        }
        if (userPrincipal != null) {
        	// The principal is cast to the CAS type, so a principal of any other type throws
        	// ClassCastException here.
        	AttributePrincipal casPrincipal = (AttributePrincipal) userPrincipal;
        	
        	// A missing email attribute throws BusinessException instead of returning false.
        	String mail = (String) Optional.ofNullable(casPrincipal.getAttributes().get("email")).orElseThrow(()->new BusinessException("登陆拦截失败！ 未知的email"));
			
			/**
			 * 通过回调根据email获取用户会话信息
			 */
			UserSession userSession = callback.apply(mail);
            logger.debug("login interface success user:{}", userSession);
            UserSessionHolder.setCurrentUser(userSession);
            return true;
        }
        logger.error("login interface failed user:{}", request.getRemoteUser());
        
        // Returning false stops the chain, and no response body is written in this method.
        return false;
    }

    @Override
    public void postHandle(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final ModelAndView modelAndView) throws Exception {
    }

    @Override
    public void afterCompletion(final HttpServletRequest httpServletRequest, final HttpServletResponse httpServletResponse, final Object o, final Exception e) throws Exception {
        UserSessionHolder.clearCurrentUser();
    }
}
