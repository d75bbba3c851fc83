/*
 * Sends form-encoded POST requests through the shared client of FWHttpConnectionManager and
 * returns the status and body as a Response. Any exception is logged and becomes status -1 with a
 * null body, and the connection is released on every path.
 */
package com.bm.framework.util.httpclient;

import java.util.Map;

import org.apache.commons.httpclient.methods.PostMethod;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 基于FWHttpConnectionManager共享连接池的表单请求
 */
public abstract class HttpClientUtil2 {

    private static final Logger logger = LoggerFactory.getLogger(HttpClientUtil2.class);

    /**
     * 以application/x-www-form-urlencoded提交data,utf8为true时表单按UTF-8编码
     */
    public static Response post(String url, Map<String, String> data, Map<String, String> headers, int timeoutMillis, boolean utf8) {
        PostMethod post = new PostMethod(url);
        try {
            if (utf8) {
                // Without this, the form is encoded in the default content charset of the method's
                // parameters.
                post.getParams().setContentCharset("UTF-8");
            }
            // The socket timeout bounds each wait for data, not the whole exchange; 0 means no
            // timeout.
            post.getParams().setSoTimeout(timeoutMillis);
            if (headers != null) {
                headers.forEach(post::setRequestHeader);
            }
            if (data != null) {
                data.forEach(post::addParameter);
            }
            int status = FWHttpConnectionManager.getHttpClient().executeMethod(post);
            return new Response(status, post.getResponseBodyAsString());
        } catch (Exception e) {
            logger.error("post to {} failed", url, e);
            return new Response(-1, null);
        } finally {
            // Runs after both success and failure, so the pooled connection always goes back to
            // the shared manager.
            post.releaseConnection();
        }
    }
}
