/*
 * Holds the header name that carries a per-request id.
 */
package com.bm.framework.util.http;

public interface KrHttpHeaders {
	public static final String X_Request_Id = "X-Request-Id";
}
