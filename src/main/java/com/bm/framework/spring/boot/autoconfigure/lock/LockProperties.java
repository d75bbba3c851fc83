/*
 * Binds kr.lock.zkAddress, the ZooKeeper connection string, through Lombok-generated accessors.
 */
package com.bm.framework.spring.boot.autoconfigure.lock;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Data
@ConfigurationProperties(prefix = "kr.lock")
public class LockProperties {

    /**
     * ZooKeeper连接串,如 127.0.0.1:2181
     */
    private String zkAddress;
}
