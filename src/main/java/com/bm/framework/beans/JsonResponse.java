package com.bm.framework.beans;

import java.io.Serializable;

/**
 * JSON reply of a request that failed: a non-zero code and its message.
 */
public class JsonResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Both fields are final, so a reply cannot change after it is built.
     */
    private final int code;

    private final String msg;

    public JsonResponse(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    /**
     * Callers choose the code; the exception advice always passes -1.
     */
    public static JsonResponse failed(int code, String msg) {
        return new JsonResponse(code, msg);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
