/*
 * Registers a DistributedLockSupport bean pointed at the ZooKeeper address from LockProperties,
 * when Curator is on the classpath and kr.lock.zk-address is present and not false; a bean of that
 * type already defined by the application takes precedence.
 */
package com.bm.framework.spring.boot.autoconfigure.lock;

import com.bm.framework.lock.DistributedLockSupport;

import org.apache.curator.framework.CuratorFramework;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties({LockProperties.class})
@ConditionalOnProperty(prefix = "kr.lock", name = "zk-address", havingValue = "", matchIfMissing = false)
@ConditionalOnClass(CuratorFramework.class)
public class LockAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DistributedLockSupport distributedLockSupport(LockProperties prop) {
        DistributedLockSupport support = new DistributedLockSupport();
        // Only the ZooKeeper address is read from LockProperties here, and it is passed through
        // unchanged as the connect string.
        support.setZkConnectString(prop.getZkAddress());
        return support;
    }
}
