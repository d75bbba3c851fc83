/*
 * Turns on AspectJ auto-proxying and registers MasterSlaveDataSourceAspect as a bean, so Spring
 * can apply that aspect to calls made through other beans' proxies.
 */
package com.bm.framework.config.datasource;

import com.bm.framework.spring.jdbc.datasource.MasterSlaveDataSourceAspect;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;

/**
 * 读写分离配置类,配置读写分离切面。
 */
@Configuration
@EnableAspectJAutoProxy
public class MasterSlaveDataSourceConfiguration {
    @Bean
    public MasterSlaveDataSourceAspect masterSlaveDataSourceAspect(){
        return  new MasterSlaveDataSourceAspect();
    }
}
