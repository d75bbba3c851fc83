/*
 * Keeps one request id per thread, and clearing it stops a pooled thread from keeping an old
 * value.
 */
package com.bm.framework.util.http;

public abstract class WebRequestIdHolder {
	private final static ThreadLocal<String> LOCAL = new ThreadLocal<String>();

	public static String getWebRequestId() {
		return LOCAL.get();
	}

	public static void setWebRequestId(String webRequestId) {
		LOCAL.set(webRequestId);
	}

	public static void clearWebRequestId() {
		LOCAL.remove();
	}
}
