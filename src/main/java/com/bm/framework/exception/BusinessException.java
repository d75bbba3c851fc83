/*
 * Unchecked exception carrying only a message, for failures of business rules.
 */
package com.bm.framework.exception;

/**
 * 业务异常,其消息会以JSON失败结果返回给调用方
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public BusinessException(String message) {
        super(message);
    }
}
