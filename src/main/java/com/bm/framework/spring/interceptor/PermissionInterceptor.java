/*
 * Before a handler method runs, checks that the current user may call it by passing the user id,
 * controller class name and method name to a constructor-supplied callback. Three cases pass
 * without a check: non-HandlerMethod handlers, handlers that
 * HandlerMethodUtil.isIgnorePermissionCheck marks, and Spring Boot's BasicErrorController. A
 * denied request gets a JSON failure with code -4033, and the handler is not invoked.
 */
package com.bm.framework.spring.interceptor;

import com.bm.framework.beans.JsonResponse;
import com.bm.framework.util.http.ResponseUtil;
import com.bm.framework.util.spring.HandlerMethodUtil;

import java.util.function.Function;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.ModelAndView;

/**
 * 权限校验
 * 
 *
 */
public class PermissionInterceptor implements HandlerInterceptor {
	public static Logger logger = LoggerFactory.getLogger(PermissionInterceptor.class);
	private Function<String[], Boolean> callback;
	public PermissionInterceptor(final Function<String[], Boolean> callback) {
		this.callback = callback;
	}

	@Override
	public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {
		logger.debug("permission interceptor... path:{}", request.getPathInfo());
		if (!(handler instanceof HandlerMethod)) {
			return true;
		}
		final HandlerMethod method = (HandlerMethod) handler;
		final Class<?> controllerClass = method.getBeanType();
		if (HandlerMethodUtil.isIgnorePermissionCheck(method)
				|| "org.springframework.boot.autoconfigure.web.servlet.error.BasicErrorController"
						.equals(controllerClass.getName())) {
			return true;
		}
		String controllerClassName = controllerClass.getName();
		String methodName = method.getMethod().getName();
		
		// Reads the thread's session, so a login step must have run earlier on this thread;
		// without a session the id is -1.
		int uid = UserSessionHolder.getCurrentUid();
		
		if (hasPermission(uid, controllerClassName, methodName, request)) {
			return true;
		}

		logger.error(controllerClassName + "." + methodName + "---没有配置权限  用户id" + uid);
		ResponseUtil.writeJsonResponse(request, response, JsonResponse.failed(-4033, "你没有操作权限，请联系管理员！"));
		return false;
	}

	private boolean hasPermission(int uid, String controllerClassName, String methodName, HttpServletRequest request) {
		// Only 0 is rejected here; any other id, including -1, is left to the callback.
		if (0 == uid) {
			return false;
		}
		try {
			// The callback receives {uid, class name, method name}, e.g. {"7",
			// "com.x.FooController", "save"}. A null result fails on unboxing and, like any other
			// exception, is logged and denies access.
			if (!callback.apply(new String[] { uid + "", controllerClassName, methodName })) {
				return false;
			}
		} catch (Exception e) {
			logger.error("uid:" + uid, e);
			return false;
		}
		return true;
	}

	@Override
	public void postHandle(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, Object o,
			ModelAndView modelAndView) throws Exception {
	}

	@Override
	public void afterCompletion(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse,
			Object o, Exception e) throws Exception {

	}

}
