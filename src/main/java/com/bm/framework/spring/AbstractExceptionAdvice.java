/*
 * Controller advice that maps a BusinessException thrown by any handler to a JsonResponse with
 * code -1 and the exception's message. It logs the message at warn level first.
 */
package com.bm.framework.spring;

import com.bm.framework.beans.JsonResponse;
import com.bm.framework.exception.BusinessException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 统一异常处理:处理器抛出的业务异常以JSON失败结果返回
 */
@RestControllerAdvice
public class AbstractExceptionAdvice {

    private static final Logger logger = LoggerFactory.getLogger(AbstractExceptionAdvice.class);

    @ExceptionHandler(BusinessException.class)
    public JsonResponse handleBusinessException(BusinessException e) {
        logger.warn("business exception: {}", e.getMessage());
        return JsonResponse.failed(-1, e.getMessage());
    }
}
