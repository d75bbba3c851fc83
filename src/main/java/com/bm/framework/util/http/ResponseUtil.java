package com.bm.framework.util.http;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ResponseUtil {
	private final static Logger logger = LoggerFactory.getLogger(ResponseUtil.class);

	// JSONP callback names limited to plain (dotted) identifiers
	private static final Pattern CALLBACK_REX = Pattern.compile("^[A-Za-z_$][A-Za-z0-9_$.]*$");

	public static void writeJsonResponse(HttpServletRequest request, HttpServletResponse response, Object result) {
		String jsonResult = JSON.toJSONString(result);
		response.setCharacterEncoding("UTF-8");
		String callback = request.getParameter("callback");
		if (StringUtils.isNotBlank(callback) && CALLBACK_REX.matcher(callback).matches()) {
			response.setContentType("application/javascript");
			// The leading empty comment precedes the callback call, and the callback is only echoed
			// when it matches CALLBACK_REX, so other input falls back to plain JSON.
			jsonResult = "/**/" + callback + "(" + jsonResult + ");";
		} else {
			response.setContentType("application/json");
		}
		try {
			response.getWriter().print(jsonResult);
		} catch (IOException e) {
			logger.warn("can't write response result: {}", e.getMessage());
		}
	}

}
