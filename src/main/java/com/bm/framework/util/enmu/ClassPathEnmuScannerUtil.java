/*
 * Scans the application's auto-configuration packages for enums annotated with @PublicDict, once
 * the bean factory is supplied. It maps each enum's simple name to its constants wrapped as
 * EnumWrapper. setBeanFactory does the whole scan, and getPublicDicts returns the same live map
 * afterwards. The map stays empty when the factory has no registered auto-configuration packages.
 */
package com.bm.framework.util.enmu;

import com.bm.framework.annotation.PublicDict;
import com.bm.framework.beans.EnumWrapper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.annotation.AnnotatedBeanDefinition;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.boot.autoconfigure.AutoConfigurationPackages;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;

/**
 * 公共码表扫描:在应用的包下查找标注了@PublicDict的枚举,按枚举类名保存为EnumWrapper列表
 */
public class ClassPathEnmuScannerUtil implements BeanFactoryAware {

    /**
     * Keyed by simple name, so when two annotated enums in different packages share a simple name,
     * only the one found last remains.
     */
    private final Map<String, List<EnumWrapper>> publicDicts = new HashMap<>();

    @Override
    public void setBeanFactory(BeanFactory beanFactory) {
        // AutoConfigurationPackages.get throws when no packages are registered, so this early
        // return leaves the map empty instead.
        if (!AutoConfigurationPackages.has(beanFactory)) {
            return;
        }
        // Accepts any top-level or static nested type, abstract or not. The default test would
        // drop an enum that turns abstract because an interface method is implemented only in
        // constant bodies.
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false) {
            @Override
            protected boolean isCandidateComponent(AnnotatedBeanDefinition beanDefinition) {
                return beanDefinition.getMetadata().isIndependent();
            }
        };
        // The false passed to the provider turns off the default component filters, so only
        // PublicDict-annotated types are candidates.
        scanner.addIncludeFilter(new AnnotationTypeFilter(PublicDict.class));
        for (String basePackage : AutoConfigurationPackages.get(beanFactory)) {
            for (BeanDefinition definition : scanner.findCandidateComponents(basePackage)) {
                // Candidates are only metadata read from class files; the class is loaded here
                // with the default class loader so its constants can be read.
                Class<?> type = ClassUtils.resolveClassName(definition.getBeanClassName(), ClassUtils.getDefaultClassLoader());
                // Annotated types that are not enums are skipped.
                if (type.isEnum()) {
                    publicDicts.put(type.getSimpleName(), Arrays.stream(type.getEnumConstants())
                            .map(e -> new EnumWrapper((Enum<?>) e)).collect(Collectors.toList()));
                }
            }
        }
    }

    public Map<String, List<EnumWrapper>> getPublicDicts() {
        return publicDicts;
    }
}
