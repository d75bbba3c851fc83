/*
 * Adapts a Curator InterProcessMutex to the DistributedLock interface. Every checked failure of
 * acquire or release is rethrown as IllegalStateException, with the original cause kept.
 */
package com.bm.framework.lock;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.recipes.locks.InterProcessMutex;

/**
 * 基于ZooKeeper InterProcessMutex的分布式锁
 */
public class ZkDistributedLock implements DistributedLock {

    private final InterProcessMutex mutex;

    public ZkDistributedLock(InterProcessMutex mutex) {
        this.mutex = mutex;
    }

    @Override
    public void lock() {
        try {
            mutex.acquire();
        } catch (Exception e) {
            throw new IllegalStateException("acquire lock failed", e);
        }
    }

    @Override
    public boolean tryLock() {
        // A zero wait makes this a single attempt: it returns false at once when another holder
        // has the lock, instead of blocking.
        return tryLock(0, TimeUnit.MILLISECONDS);
    }

    @Override
    public boolean tryLock(long time, TimeUnit unit) {
        try {
            return mutex.acquire(time, unit);
        } catch (Exception e) {
            throw new IllegalStateException("acquire lock failed", e);
        }
    }

    @Override
    public void unlock() {
        // The mutex counts acquisitions per thread, so each lock or successful tryLock needs one
        // unlock from the thread that took it.
        try {
            mutex.release();
        } catch (Exception e) {
            throw new IllegalStateException("release lock failed", e);
        }
    }
}
