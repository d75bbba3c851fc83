/*
 * Picks the client address of a request, preferring proxy headers over the socket's remote
 * address.
 */
package com.bm.framework.util.http;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.StringUtils;

public abstract class IpUtil {

    private static final String[] PROXY_HEADERS = {"X-Forwarded-For", "X-Real-IP", "Proxy-Client-IP", "WL-Proxy-Client-IP"};

    /**
     * 客户端真实IP:先取代理头(多级代理取第一个),否则取远端地址
     */
    public static String getRealIp(HttpServletRequest request) {
        // Headers are tried in array order, and blank or "unknown" values fall through to the next
        // one. For a value "a, b", the text before the first comma is returned, trimmed.
        for (String header : PROXY_HEADERS) {
            String ip = request.getHeader(header);
            if (StringUtils.isNotBlank(ip) && !"unknown".equalsIgnoreCase(ip)) {
                return StringUtils.trim(StringUtils.substringBefore(ip, ","));
            }
        }
        return request.getRemoteAddr();
    }
}
