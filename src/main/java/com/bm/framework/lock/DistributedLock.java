/*
 * Lock contract shared across processes: a blocking lock, an immediate or timed tryLock, and
 * unlock.
 */
package com.bm.framework.lock;

import java.util.concurrent.TimeUnit;

/**
 * 分布式锁
 */
public interface DistributedLock {
    /**
     * 获取锁
     */
    void lock();

    /**
     * 尝试获取锁
     */
    boolean tryLock();

    boolean tryLock(long time, TimeUnit unit);

    /**
     * 释放锁
     */
    void unlock();
}
