/*
 * Guard helper that turns a null argument into a BusinessException carrying the caller's message.
 */
package com.bm.framework.exception;

public abstract class BusinessExceptionUtil {

    /**
     * 参数为null时抛出以msg为消息的业务异常
     */
    public static void checkNotNull(Object obj, String msg) {
        if (null == obj) {
            throw new BusinessException(msg);
        }
    }
}
