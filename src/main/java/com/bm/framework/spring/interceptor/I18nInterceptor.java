/*
 * Sets the thread's Spring locale on each request: Simplified Chinese by default, or the locale of
 * the UserSession found in UserSessionHolder. The user's locale applies only if an earlier step on
 * the same thread, such as LoginInterceptor, has already stored the session. The postHandle and
 * afterCompletion callbacks do nothing.
 */
package com.bm.framework.spring.interceptor;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

public class I18nInterceptor implements HandlerInterceptor {
	private static final Logger logger = LoggerFactory.getLogger(I18nInterceptor.class);
	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, final Object handler)
			throws Exception {
		logger.debug("i18n interceptor ...");
		Locale locale = Locale.SIMPLIFIED_CHINESE;
		UserSession currentUser = UserSessionHolder.getCurrentUser();
		if(null != currentUser) {
			locale = currentUser.getLocaleLanguage();
		}
		
		// 将语言信息存储到ThreadLocal中，以便后续需要
		LocaleContextHolder.setLocale(locale);

		// Always returns true, so this interceptor never blocks a request.
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest request, HttpServletResponse response, final Object handler,
			ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest request, HttpServletResponse response, final Object handler,
			Exception ex) throws Exception {
	}
}
