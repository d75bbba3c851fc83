/*
 * Wires the web layer: an exception advice, an enum scanner, a CORS filter and several interceptor
 * proxies that an MVC configurer registers in order. Each proxy bean carries an interceptor, its
 * path pattern, optional exclusions and an order. Each is switched by a bm.mvc.*.enable property
 * and stays on when the property is absent. The configurer collects every HandlerInterceptorProxy
 * bean in the context and registers them sorted by order. With everything enabled, the chain is
 * CSRF (1), duplicate submit (3), log (MAX_VALUE - 1), then i18n (MAX_VALUE).
 */
package com.bm.framework.spring.boot.autoconfigure.interceptor;

import com.bm.framework.config.web.AbstractWebMvcConfiguration;
import com.bm.framework.redis.RedisTemplateSupport;
import com.bm.framework.spring.AbstractExceptionAdvice;
import com.bm.framework.spring.interceptor.CsrfInterceptor;
import com.bm.framework.spring.interceptor.DuplicateSubmitInterceptor;
import com.bm.framework.spring.interceptor.HandlerInterceptorProxy;
import com.bm.framework.spring.interceptor.I18nInterceptor;
import com.bm.framework.spring.interceptor.LogInterceptor;
import com.bm.framework.util.enmu.ClassPathEnmuScannerUtil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpMethod;
import org.springframework.web.cors.CorsConfiguration;
import org.springframework.web.cors.UrlBasedCorsConfigurationSource;
import org.springframework.web.filter.CorsFilter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

@EnableConfigurationProperties({WebMVCProperties.class})
@ConditionalOnClass(WebMvcConfigurerAdapter.class)
public class WebMVCAutoConfiguration {

    @Autowired
    private ApplicationContext context;

    @Bean
    public AbstractExceptionAdvice abstractExceptionAdvice() {
        return new AbstractExceptionAdvice();
    }

    /**
     * The configurer below is a plain object, so its own bean methods are not registered: the
     * public dictionary scanner is registered here.
     */
    @Bean
    @ConditionalOnMissingBean
    public ClassPathEnmuScannerUtil classPathEnmuScannerUtil() {
        return new ClassPathEnmuScannerUtil();
    }

    @Bean
    public WebMvcConfigurerAdapter webMvcConfigurerAdapter() {
        // Looked up when this bean is created; the map is captured by the anonymous configurer and
        // read later in addInterceptors. Proxies defined by the application itself are included
        // along with the ones below.
        Map<String, HandlerInterceptorProxy> interceptors = context.getBeansOfType(HandlerInterceptorProxy.class);
        return new AbstractWebMvcConfiguration() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // Keeps whatever the base configuration registers, ahead of the sorted proxies.
                super.addInterceptors(registry);
                // 按order从小到大注册拦截器
                ArrayList<HandlerInterceptorProxy> handlerInterceptorProxies = new ArrayList<>(interceptors.values());
                // List.sort is stable, so proxies with equal order keep the map's iteration order.
                handlerInterceptorProxies.sort(Comparator.comparingInt(HandlerInterceptorProxy::getOrder));
                handlerInterceptorProxies.forEach(value -> {
                    InterceptorRegistration interceptorRegistration = registry.addInterceptor(value.getHandlerInterceptor())
                            .addPathPatterns(value.getPath());
                    // Exclusions are optional; among the proxies here, only CSRF sets one,
                    // skipping /error.
                    if (value.getExclude() != null) {
                        interceptorRegistration.excludePathPatterns(value.getExclude());
                    }
                });
            }
        };
    }

    @Bean
    @ConditionalOnProperty(prefix = "bm.mvc.csrf", name = "enable", havingValue = "true", matchIfMissing = true)
    public HandlerInterceptorProxy csrfInterceptor() {
        // Order 1 makes it the first of these proxies to run.
        return new HandlerInterceptorProxy().setHandlerInterceptor(new CsrfInterceptor()).setPath("/**").setOrder(1).setExclude(new String[]{"/error"});
    }

    @Bean
    @ConditionalOnProperty(prefix = "bm.mvc.cors", name = "enable", havingValue = "true", matchIfMissing = true)
    public CorsFilter corsFilter() {
        CorsConfiguration config = new CorsConfiguration() {
            @Override
            public String checkOrigin(String requestOrigin) {
                // An exact match from the base class wins; the suffix checks run only when it
                // returned null.
                String s = super.checkOrigin(requestOrigin);
                // 允许主域名及其子域名的跨域请求
                if(s==null && (requestOrigin.endsWith(".origin.example/") || requestOrigin.endsWith(".origin.example")
                        || requestOrigin.endsWith("//origin.example/") || requestOrigin.endsWith("//origin.example"))) {
                    return requestOrigin;
                }
                return s;
            }
        };
        config.addAllowedOrigin("origin.example");
        // With credentials allowed, the response must name a specific origin rather than *, which
        // is why checkOrigin returns the request origin.
        config.setAllowCredentials(true);
        // Only POST passes the method check, because the allowed methods are set explicitly.
        config.addAllowedMethod(HttpMethod.POST);
        UrlBasedCorsConfigurationSource corsConfigurationSource = new UrlBasedCorsConfigurationSource();
        corsConfigurationSource.registerCorsConfiguration("/**", config);
        return new CorsFilter(corsConfigurationSource);
    }

    @Bean
    @ConditionalOnProperty(prefix = "bm.mvc.submit", name = "enable", havingValue = "true", matchIfMissing = true)
    public HandlerInterceptorProxy duplicateSubmitInterceptor(RedisTemplateSupport redisClient) {
        // Order 3 places it after CSRF; Spring injects the Redis client as a method parameter.
        return new HandlerInterceptorProxy().setHandlerInterceptor(new DuplicateSubmitInterceptor(redisClient)).setPath("/**").setOrder(3);
    }

    @Bean
    @ConditionalOnProperty(prefix = "bm.mvc.i18n", name = "enable", havingValue = "true", matchIfMissing = true)
    public HandlerInterceptorProxy i18nInterceptor() {
        // Integer.MAX_VALUE puts it last after sorting.
        return new HandlerInterceptorProxy().setHandlerInterceptor(new I18nInterceptor()).setPath("/**").setOrder(Integer.MAX_VALUE);
    }

    @Bean
    @ConditionalOnProperty(prefix = "bm.mvc.log", name = "enable", havingValue = "true", matchIfMissing = true)
    public HandlerInterceptorProxy logInterceptor() {
        LogInterceptor logInterceptor = new LogInterceptor();
        logInterceptor.setIgnoredMethods(HttpMethod.GET);
        logInterceptor.setLoggerName("accessLogger");
        // Order MAX_VALUE - 1 runs it just before i18n.
        return new HandlerInterceptorProxy().setHandlerInterceptor(logInterceptor).setPath("/**").setOrder(Integer.MAX_VALUE - 1);
    }
}
