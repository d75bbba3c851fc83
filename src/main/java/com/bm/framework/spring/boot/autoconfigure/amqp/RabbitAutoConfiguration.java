/*
 * Builds the RabbitMQ connection factory from Spring Boot's RabbitProperties, and supplies a JSON
 * message converter when none is defined. When the active profile string contains "prod", the
 * username and password are first converted through UserUtils, using the configured instance id.
 * Otherwise the configured credentials are used unchanged. The instance id is read from
 * configuration and logged once after injection.
 */
package com.bm.framework.spring.boot.autoconfigure.amqp;

import com.alibaba.mq.amqp.utils.UserUtils;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.support.converter.Jackson2JsonMessageConverter;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * rabbitMQ个性化配置
 */
@Configuration
public class RabbitAutoConfiguration {
    /**
     * Parses the configured instance id as a long and uses 0 when the property is absent; a
     * non-numeric value fails the expression during startup.
     */
    @Value("#{T(java.lang.Long).parseLong('${aliyun.mq.instanceId:0}')}")
    private long resourceOwnerId = 0L;

    private static final Logger logger = LoggerFactory.getLogger(RabbitAutoConfiguration.class);

    @Autowired(required = false)
    private RabbitProperties rabbitProperties;
    @Value("${spring.profiles.active}")
    private String springProfilesActive;

    @PostConstruct
    public void init() {
        logger.info("RESOURCE_OWNER_ID id is:{}", resourceOwnerId);
    }

    /**
     * Because havingValue is empty, Spring matches when spring.rabbitmq.virtualHost is set to
     * anything other than false; when the property is missing, this factory is not created.
     */
    @Bean
    @ConditionalOnProperty(prefix = "spring.rabbitmq", name = "virtualHost", havingValue = "")
    public ConnectionFactory getConnectionFactory() {
        logger.info("start rabbit config connection factory: properties:{},intance_id:{}", rabbitProperties, resourceOwnerId);
        com.rabbitmq.client.ConnectionFactory rabbitConnectionFactory = new com.rabbitmq.client.ConnectionFactory();
        rabbitConnectionFactory.setHost(rabbitProperties.getHost());
        rabbitConnectionFactory.setPort(rabbitProperties.getPort());
        rabbitConnectionFactory.setVirtualHost(rabbitProperties.getVirtualHost());
        // 生产环境使用阿里云AMQP的用户名密码转换
        if (StringUtils.contains(springProfilesActive, "prod")) {
            rabbitConnectionFactory.setUsername(getUsername());
            rabbitConnectionFactory.setPassword(getPassword());
        } else {
            rabbitConnectionFactory.setUsername(rabbitProperties.getUsername());
            rabbitConnectionFactory.setPassword(rabbitProperties.getPassword());
        }
        // Client-side automatic recovery is disabled, so reconnecting is left to the caching
        // factory, which opens a new connection when the cached one is closed.
        rabbitConnectionFactory.setAutomaticRecoveryEnabled(false);
        rabbitConnectionFactory.setNetworkRecoveryInterval(5000);
        // Wraps the native factory so Spring AMQP caches channels, and applies the publisher
        // confirm and return flags from the Boot properties.
        CachingConnectionFactory connectionFactory = new CachingConnectionFactory(rabbitConnectionFactory);
        connectionFactory.setPublisherConfirms(rabbitProperties.isPublisherConfirms());
        connectionFactory.setPublisherReturns(rabbitProperties.isPublisherReturns());
        return connectionFactory;
    }

    /**
     * Backs off when the application defines its own MessageConverter.
     */
    @Bean
    @ConditionalOnMissingBean(MessageConverter.class)
    public MessageConverter jackson2JsonMessageConverter() {
        return new Jackson2JsonMessageConverter();
    }

    public String getUsername() {
        // Combines the configured username with the instance id; only called under a profile
        // containing "prod".
        return UserUtils.getUserName(rabbitProperties.getUsername(), resourceOwnerId);
    }

    public String getPassword() {
        // Any exception from the password conversion is swallowed, and null is returned in its
        // place.
        try {
            return UserUtils.getPassord(rabbitProperties.getPassword());
        } catch (Exception e) {
            return null;
        }
    }
}
