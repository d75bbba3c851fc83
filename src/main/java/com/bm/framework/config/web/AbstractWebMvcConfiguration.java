/*
 * Base Spring MVC setup for subclasses to extend. It registers a request-id interceptor on every
 * path unless a subclass turns it off. It replaces the default message converters with a UTF-8
 * string converter followed by a fastjson converter, serves static files and tries to add a
 * FreeMarker view resolver.
 */
package com.bm.framework.config.web;

import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.support.spring.FastJsonHttpMessageConverter4;
import com.bm.framework.spring.interceptor.RequestIdInterceptor;
import com.bm.framework.util.enmu.ClassPathEnmuScannerUtil;
import com.google.common.collect.Lists;

import java.nio.charset.Charset;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.http.MediaType;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.ViewResolverRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurerAdapter;

public abstract class AbstractWebMvcConfiguration extends WebMvcConfigurerAdapter {

    private static final Logger logger = LoggerFactory.getLogger(AbstractWebMvcConfiguration.class);

    /**
     * 开启请求链路跟踪
     */
    protected boolean enableRequestIdTrace() {
        return true;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        // Subclasses override enableRequestIdTrace to return false when they want no request-id
        // interceptor at all.
        if (enableRequestIdTrace()) {
            registry.addInterceptor(requestIdInterceptor()).addPathPatterns("/**");
        }
    }

    @Bean
    public RequestIdInterceptor requestIdInterceptor() {
        return new RequestIdInterceptor();
    }

    /**
     * 关闭Spring MVC默认的{@link org.springframework.http.converter.xml.Jaxb2RootElementHttpMessageConverter}
     */
    @Override
    public void configureMessageConverters(List<HttpMessageConverter<?>> converters) {

        // Dropping the converters Spring passes in leaves only the two added below, so the size
        // logged next is 0.
        converters.clear();

        logger.info("mvc json config converters size{}", converters.size());

        FastJsonHttpMessageConverter4 converter = new FastJsonHttpMessageConverter4();

        // With these types registered, JSON, HTML, XHTML and XML responses are all written by
        // fastjson as JSON.
        converter.setSupportedMediaTypes(Lists.newArrayList(MediaType.APPLICATION_JSON, MediaType.TEXT_HTML,
                MediaType.APPLICATION_XHTML_XML, MediaType.APPLICATION_XML));

        // Keys are always quoted, objects seen twice are written out in full instead of as
        // fastjson $ref references, and non-string map keys are written as strings.
        SerializerFeature features[] = { SerializerFeature.QuoteFieldNames,
                SerializerFeature.DisableCircularReferenceDetect, SerializerFeature.WriteNonStringKeyAsString };

        converter.getFastJsonConfig().setSerializerFeatures(features);

        converters.add(converter);

        // Goes before the JSON converter, so a String comes back as text rather than as a JSON
        // string.
        StringHttpMessageConverter stringConverter = new StringHttpMessageConverter(Charset.forName("UTF-8"));
        stringConverter
                .setSupportedMediaTypes(Lists.newArrayList(MediaType.TEXT_HTML, MediaType.APPLICATION_JSON));
        // Keeps the converter from adding an Accept-Charset header, which would list every charset
        // the JVM has, to responses.
        stringConverter.setWriteAcceptCharset(false);
        converters.add(0, stringConverter);

    }

    @Bean
    public ClassPathEnmuScannerUtil scan(){
        return new ClassPathEnmuScannerUtil();
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        // Requests under /resources/ are served from the web app's /resources/ directory, with a
        // cache period given in seconds.
        registry.addResourceHandler("/resources/**")
                .addResourceLocations("/resources/")
                .setCachePeriod(31556926);
    }

    @Override
    public void configureViewResolvers(ViewResolverRegistry registry) {
        try {
            // Any exception while registering FreeMarker is discarded, so startup goes on without
            // that view resolver.
            registry.freeMarker();
        } catch (Exception e) {}
    }
}
