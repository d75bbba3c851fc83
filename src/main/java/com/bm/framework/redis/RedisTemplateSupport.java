/*
 * Extends StringRedisTemplate with a set-if-absent lock that expires on its own and a counter
 * whose time window opens at its first increment.
 */
package com.bm.framework.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * StringRedisTemplate with the lock and counter operations that the interceptors use.
 */
public class RedisTemplateSupport extends StringRedisTemplate {

    public RedisTemplateSupport(RedisConnectionFactory connectionFactory) {
        super(connectionFactory);
    }

    /**
     * 键不存在时设置并在timeout后过期,返回是否加锁成功
     */
    public boolean tryLock(String key, long timeout, TimeUnit unit) {
        // setIfAbsent can yield null, and comparing against Boolean.TRUE counts that as a failed
        // lock.
        return Boolean.TRUE.equals(opsForValue().setIfAbsent(key, "1", timeout, unit));
    }

    public void unlock(String key) {
        delete(key);
    }

    /**
     * 计数加一,首次计数时设置周期过期,返回当前计数
     */
    public long incr(String key, long period, TimeUnit unit) {
        Long count = opsForValue().increment(key);
        // Only the first increment sets the expiry, so the window starts there. With a period of 3
        // seconds, counts run 1, 2, 3 and so on until the key expires, and then counting restarts
        // at 1.
        if (count != null && count == 1L) {
            expire(key, period, unit);
        }
        return count == null ? 0L : count;
    }
}
