/*
 * Around advice for methods that carry MethodValidateAnnotation. It finds the reflective Method
 * from the declaring type and the runtime argument types, then reads the annotation from it. It
 * logs the arguments, runs the @ValidateParam checks, calls the target, and logs the return value
 * and elapsed time. Validation runs before proceed, so a call with bad arguments never reaches the
 * target. Any throwable on this path is rethrown as a BusinessException.
 */
package com.bm.framework.util.list;

import com.bm.framework.exception.BusinessException;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.sql.SQLException;
import java.util.Collection;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.Signature;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.CollectionUtils;
import org.springframework.util.StringUtils;

/***
 * 参数验证和日志
 */
@Component
@Aspect
public class MethodValidateParamAop {

     /**
      * Replaced on every advised call with the declaring class's logger, so log lines carry the
      * advised class's name.
      */
     private Logger logger = LoggerFactory.getLogger(this.getClass());

    @Around("@annotation(com.bm.framework.util.list.MethodValidateAnnotation)")
    public Object doAroundAdvice(ProceedingJoinPoint proceedingJoinPoint) throws Throwable {
        Signature signature = proceedingJoinPoint.getSignature();//method
        Class declaringClass = signature.getDeclaringType();
        logger = LoggerFactory.getLogger(declaringClass);
        Object[] args = proceedingJoinPoint.getArgs();
        try {
            // Returns null when no matching public method is found. The call then proceeds at the
            // end with no logging or validation.
            Method method = getMethodByName(declaringClass, signature.getName(), args);
            if (method != null) {
                MethodValidateAnnotation annotationByMethodValidate = AnnotationUtils.getAnnotation(method, MethodValidateAnnotation.class);
                if (annotationByMethodValidate != null) {
                    printBeforeLog(annotationByMethodValidate, method, args);
                    if (annotationByMethodValidate.validateParamFlag()) {
                        validateParam(method, args);
                    }
                    // The timing covers only the target call, not validation or logging.
                    long startTime = System.currentTimeMillis();
                    Object obj = proceedingJoinPoint.proceed();
                    long endTime = System.currentTimeMillis();
                    printAfterLog(annotationByMethodValidate, method, obj, endTime - startTime);
                    return obj;
                }
            }
            return proceedingJoinPoint.proceed();
        } catch (Throwable throwable) {
            printException(throwable.getMessage(), signature.getName());
            if (!(throwable instanceof IllegalStateException)) {
                throwable.printStackTrace();
            }
            if (throwable instanceof SQLException) {
                throw new BusinessException("数据库异常！");
            } else {
                throw new BusinessException(throwable.getMessage());
            }
        }
    }


    /***
     * 验证参数
     * @param method
     * @param args
     */
    private void validateParam(Method method, Object[] args) {
        // Parameters and arguments are matched by index. parameter.getName() gives names like arg0
        // unless the code is compiled with -parameters.
        Parameter[] parameters = method.getParameters();
        for (int i = 0; i < parameters.length; i++) {
            Parameter parameter = parameters[i];
            ValidateParam validateParam = getValidateParam(parameter);
            if (validateParam != null) {
                String name = validateParam.name();
                // An annotated argument must be non-null even when value lists no fields.
                if (args[i] == null) {
                    throw new IllegalStateException(String.format("illegal parameter %s Can't be null", StringUtils.isEmpty(name) ? parameter.getName() : name));
                }
                String[] value = validateParam.value();

                // For example, @ValidateParam({"id"}) on a User whose getId() returns null throws
                // "illegal parameter user.id Can't be  null", using name in place of the parameter
                // name if set.
                if (args[i] instanceof Collection) {
                    validateCollection(name, parameter, value, args[i]);
                } else {
                    validateObjectField(name, parameter, value, args[i]);
                }

            }
        }

    }


    /**
     * 检查一个对象属性不为空
     * @param name
     * @param parameter
     * @param value
     * @param args
     */
    private void validateObjectField(String name, Parameter parameter, String[] value, Object args) {
        for (int i = 0; i < value.length; i++) {
            // Null entries in value are skipped. Each remaining name is read through its
            // get-prefixed getter.
            if (value[i] == null) {
                continue;
            }
            Object o = ConvertObjectUtil.invokeGetMethod(args, value[i]);
            if (o == null) {
                throw new IllegalStateException(String.format("illegal parameter %s.%s Can't be  null", StringUtils.isEmpty(name) ? parameter.getName() : name, value[i]));
            }
        }
    }


    private void validateCollection(String name, Parameter parameter, String[] value, Object args) {
        if (args instanceof Collection) {
            Collection conn = (Collection) args;
            // An empty collection is rejected, and the message uses the parameter name, not the
            // annotation's name. A null element with any field listed is reported as that field
            // being null, because the getter lookup fails.
            if (CollectionUtils.isEmpty(conn)) {
                throw new IllegalStateException(String.format("illegal parameter %s collection size Can't be 0", parameter.getName()));
            }
            conn.forEach(x -> {
                validateObjectField(name, parameter, value, x);
            });
        }
    }


    /**
     * 获取参数注解
     *
     * @return
     */
    private ValidateParam getValidateParam(Parameter parameter) {
        return parameter.getAnnotation(ValidateParam.class);
    }


    /**
     * 打印方法开始日志、描述和参数
     *
     * @param annotationByMethodValidate
     * @param method
     * @param args
     */
    private void printBeforeLog(MethodValidateAnnotation annotationByMethodValidate, Method method, Object[] args) {
        // With logFlag false, both start and end logs are skipped, but validation and the
        // exception log still run.
        if (!annotationByMethodValidate.logFlag()) {
            return;
        }
        logger.info(String.format("==================%s()开始===============================", method.getName()));
        logger.info(String.format("%s()=>describe:(%s),", method.getName(), annotationByMethodValidate.value()));
            for (int i = 0; i < args.length; i++) {
                logger.info(String.format("%s()=>param%s : %s", method.getName(), i, getStringByObject(args[i])));
            }
    }

    private String getStringByObject(Object obj) {
        if (obj instanceof Collection) {
            Collection conn = (Collection) obj;
            return ObjectToStringUtil.ArrayObjectToString(conn);
        } else {
            return ObjectToStringUtil.objectToString(obj);
        }
    }

    private void printException(String message, String methodName) {
        logger.info(String.format("%s()=>exception:%s", methodName, message));
    }


    /**
     * 获取执行时间和返回参数
     *
     * @param annotationByMethodValidate
     * @param method
     * @param obj
     * @param time
     */
    private void printAfterLog(MethodValidateAnnotation annotationByMethodValidate, Method method, Object obj, long time) {
        if (!annotationByMethodValidate.logFlag()) {
            return;
        }

        logger.info(String.format("%s()=>return:%s", method.getName(), obj != null ? getStringByObject(obj) : "null"));
        logger.info(String.format("==================%s()结束耗时: %sms===============================", method.getName(), time));

    }


    /**
     * 获取方法
     *
     * @param declaringClass
     * @param name
     * @param args
     * @return
     */
    private Method getMethodByName(Class declaringClass, String name, Object[] args) {
        // An exact lookup succeeds only if each runtime class equals the declared parameter type.
        // Subclasses, boxed primitives and nulls fall through to the scan below.
        Class[] argsClass = new Class[args.length];
        for (int i = 0; i < args.length; i++) {
            argsClass[i] = args[i] == null ? null : args[i].getClass();
        }
        try {
            return declaringClass.getMethod(name, argsClass);
        } catch (Exception e) {
            // Takes the first public method, in getMethods order, with this name and compatible
            // arguments.
            for (Method method : declaringClass.getMethods()) {
                if (method.getName().equals(name)) {
                    if (equalsParamsType(method.getParameterTypes(), args)) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * For example, types (int, String) with args (5, null): int resolves to Integer, 5 is an
     * Integer, null is skipped, so the result is true.
     */
    private boolean equalsParamsType(Class[] sourceParams, Object[] targetParams) {
        if (targetParams == null || sourceParams == null) {
            return false;
        }
        if (sourceParams.length != targetParams.length) {
            return false;
        }
        for (int i = 0; i < sourceParams.length; i++) {
            if (targetParams[i] == null) {
                continue;
            }
            if (!ClassUtils.resolvePrimitiveIfNecessary(sourceParams[i]).isInstance(targetParams[i])) {
                return false;
            }
        }

        return true;
    }


}
