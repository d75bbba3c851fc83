/*
 * Tests the ZooKeeper-backed lock support. One test starts an embedded Curator TestingServer,
 * boots the test application against it and checks that locks on the same path exclude each other
 * across threads. The other uses ApplicationContextRunner to check when the auto-configuration
 * creates the DistributedLockSupport bean.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.bm.app.TestApplication;
import com.bm.framework.lock.DistributedLock;
import com.bm.framework.lock.DistributedLockSupport;
import com.bm.framework.spring.boot.autoconfigure.lock.LockAutoConfiguration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.curator.test.TestingServer;
import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.ConfigurableApplicationContext;

public class DistributedLockTest {

    @Test
    public void locksExcludeEachOtherOnTheSamePath() throws Exception {
        // The server starts at once and, by try-with-resources order, is closed after the
        // application context.
        try (TestingServer zk = new TestingServer(true);
             ConfigurableApplicationContext app = new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE)
                     .run("--kr.lock.zk-address=" + zk.getConnectString())) {
            DistributedLockSupport support = app.getBean(DistributedLockSupport.class);
            DistributedLock first = support.newLock("orders/1");
            // The leading slash differs from the first path, yet the test expects both locks to
            // guard the same node.
            DistributedLock second = support.newLock("/orders/1");
            first.lock();
            // another process's lock on the same path: run from another thread, as a mutex is reentrant per thread
            assertThat(CompletableFuture.supplyAsync(second::tryLock).get()).isFalse();
            assertThat(CompletableFuture.supplyAsync(() -> second.tryLock(200, TimeUnit.MILLISECONDS)).get()).isFalse();
            // A lock on a different path is not blocked by the one held.
            assertThat(support.newLock("orders/2").tryLock()).isTrue();
            first.unlock();
            // Once first is released, second is taken from the test thread within one second.
            assertThat(second.tryLock(1, TimeUnit.SECONDS)).isTrue();
            second.unlock();
            // After second is released, a fresh lock on the same path is free again.
            assertThat(support.newLock("orders/1").tryLock()).isTrue();
            // An empty path is rejected.
            assertThatThrownBy(() -> support.newLock("")).isInstanceOf(IllegalArgumentException.class);
        }
    }

    @Test
    public void theLockSupportNeedsTheZooKeeperAddress() {
        ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(LockAutoConfiguration.class));
        // Without an address, or with the value false, no bean is made; any other address creates
        // one, and the context still starts with an unreachable port.
        runner.run(ctx -> assertThat(ctx).doesNotHaveBean(DistributedLockSupport.class));
        runner.withPropertyValues("kr.lock.zk-address=false").run(ctx -> assertThat(ctx).doesNotHaveBean(DistributedLockSupport.class));
        runner.withPropertyValues("kr.lock.zk-address=127.0.0.1:1").run(ctx -> assertThat(ctx).hasSingleBean(DistributedLockSupport.class));
        DistributedLockSupport own = new DistributedLockSupport();
        // A DistributedLockSupport registered by the application wins: the auto-configuration
        // backs off and the same instance is returned.
        runner.withPropertyValues("kr.lock.zk-address=127.0.0.1:1").withInitializer(ctx -> ctx.getBeanFactory().registerSingleton("own", own))
                .run(ctx -> assertThat(ctx.getBean(DistributedLockSupport.class)).isSameAs(own));
    }
}
