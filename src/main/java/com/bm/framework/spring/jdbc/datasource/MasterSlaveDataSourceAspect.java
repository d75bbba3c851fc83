/*
 * Around methods in the com.bm packages annotated with DataSource, records on the current thread
 * whether the master or a slave should serve the call, runs it, then counts itself out so the
 * thread's holder is dropped when the outermost annotated call returns.
 */
package com.bm.framework.spring.jdbc.datasource;

import com.bm.framework.annotation.DataSource;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.core.Ordered;

@Aspect
public class MasterSlaveDataSourceAspect implements Ordered {
    private static final Logger logger = LoggerFactory.getLogger(MasterSlaveDataSourceAspect.class);

    /**
     * A value below Ordered.LOWEST_PRECEDENCE gives this advice higher precedence, so it wraps
     * advisors left at the lowest precedence and sets the thread's choice before they run.
     */
    private int order = Ordered.LOWEST_PRECEDENCE - 100;

    @Around("within(com.bm..*) && @annotation(com.bm.framework.annotation.DataSource)")
    public Object beforeDetermineDataSource(ProceedingJoinPoint jp) throws Throwable {
        MethodSignature ms = (MethodSignature) jp.getSignature();
        // The annotation is read from the target class's method, which the pointcut matched, also
        // when the call comes through an interface.
        DataSource ds = AopUtils.getMostSpecificMethod(ms.getMethod(), AopUtils.getTargetClass(jp.getTarget())).getAnnotation(DataSource.class);
        try {
            if (null != ds) {
                // useSlave=true maps to useMaster=false; a nested call cannot downgrade an earlier
                // master choice.
                boolean useMaster = !ds.useSlave();
                DataSourceContextHolder.useMasterAndIncrInvokeStack(useMaster);
                logger.debug("use master datasource:{}", useMaster);
            }
            return jp.proceed();
        } finally {
            // Only a call that counted itself in counts itself out.
            if (null != ds) {
                DataSourceContextHolder.decrInvokeStack();
            }
        }
    }


    @Override
    public int getOrder() {
        return order;
    }
}
