/*
 * Names any bean that has no explicit annotation name by its fully qualified class name, so
 * same-named classes in different packages get distinct bean names.
 */
package com.bm.framework.spring.beans;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationBeanNameGenerator;

public class KrBeanNameGenerator extends AnnotationBeanNameGenerator {
    /**
     * 这个方法的作用是获取Bean的默认名字，如果没有在Bean上通过注解配置Bean的id，
     * 那么就会使用这里生成的id，生成的规则为，取Bean的完整类名。
     */
    protected String buildDefaultBeanName(BeanDefinition definition) {
        return definition.getBeanClassName();
    }
}
