/*
 * Spring-managed factory for ZooKeeper-backed locks. afterPropertiesSet builds and starts a
 * Curator client from zkConnectString under the kr/lock namespace, newLock wraps an
 * InterProcessMutex on that client, and destroy closes it. The connect string must be set before
 * initialisation, and newLock needs the started client.
 */
package com.bm.framework.lock;

import org.apache.commons.lang3.StringUtils;
import org.apache.curator.RetryPolicy;
import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * 分布式锁实现
 */
public class DistributedLockSupport implements InitializingBean, DisposableBean {
    private String zkConnectString;
    private CuratorFramework client;

    public void afterPropertiesSet() throws Exception {
        // Failed ZooKeeper operations are retried up to 3 times, with the sleep starting from a
        // 1000 ms base and growing exponentially.
        RetryPolicy retryPolicy = new ExponentialBackoffRetry(1000, 3);
        client = CuratorFrameworkFactory.builder()
                .namespace("kr/lock")
                .connectString(zkConnectString)
                .retryPolicy(retryPolicy)
                .build();
        client.start();
    }

    /**
     * Closes the client, its session and threads, when the context shuts down.
     */
    public void destroy() {
        client.close();
    }

    public DistributedLock newLock(String lockPath) {
        if (StringUtils.isEmpty(lockPath)) {
            throw new IllegalArgumentException();
        }
        // Curator paths must be absolute, so "orders" becomes "/orders", which lives at
        // /kr/lock/orders under the namespace.
        if (lockPath.charAt(0) != '/') {
            lockPath = "/" + lockPath;
        }
        InterProcessMutex mutexLock = new InterProcessMutex(client, lockPath);
        return new ZkDistributedLock(mutexLock);
    }

    public String getZkConnectString() {
        return zkConnectString;
    }

    public void setZkConnectString(String zkConnectString) {
        this.zkConnectString = zkConnectString;
    }
}
