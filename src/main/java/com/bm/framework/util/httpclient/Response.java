/*
 * Immutable result of an HTTP call. isSuccess is true only for 2xx statuses, so the -1 of a failed
 * call and a 404 both count as failures.
 */
package com.bm.framework.util.httpclient;

/**
 * HTTP应答:状态码与应答体,请求未能完成时状态为-1
 */
public class Response {

    private final int status;

    private final String entity;

    public Response(int status, String entity) {
        this.status = status;
        this.entity = entity;
    }

    public boolean isSuccess() {
        return status >= 200 && status < 300;
    }

    public int getStatus() {
        return status;
    }

    public String getEntity() {
        return entity;
    }
}
