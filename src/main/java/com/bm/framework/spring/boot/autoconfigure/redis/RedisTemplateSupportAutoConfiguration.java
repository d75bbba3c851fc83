/*
 * Registers a RedisTemplateSupport built on the application's RedisConnectionFactory.
 */
package com.bm.framework.spring.boot.autoconfigure.redis;

import com.bm.framework.redis.RedisTemplateSupport;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;

/**
 * Makes the RedisTemplateSupport that the duplicate-submit interceptor needs from Boot's connection factory.
 */
@Configuration
public class RedisTemplateSupportAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RedisTemplateSupport redisTemplateSupport(RedisConnectionFactory connectionFactory) {
        return new RedisTemplateSupport(connectionFactory);
    }
}
