package com.bm.framework.beans;

import java.io.Serializable;

/**
 * JSON reply of a request: code 0 and data on success, a non-zero code and message on failure.
 */
public class JsonResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private int code;

    private String msg;

    private Object data;

    public JsonResponse(int code, String msg, Object data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static JsonResponse failed(int code, String msg) {
        return new JsonResponse(code, msg, null);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public Object getData() {
        return data;
    }
}
