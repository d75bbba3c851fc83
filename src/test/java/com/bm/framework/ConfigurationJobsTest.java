/*
 * Exercises the framework's Spring wiring one feature at a time: each test builds its own small
 * context from a nested configuration or bean class, calls beans through their proxies and asserts
 * what the framework did. The checks cover which thread ran async and scheduled work, where
 * disconf-managed properties land, which data source served a read, the order listeners ran in,
 * which cache keys were stored and how scanned beans were named. The only state shared across
 * calls is the static call log of the listeners, which the event test clears between checks.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.baidu.disconf.client.addons.properties.ReloadablePropertiesFactoryBean;
import com.bm.framework.annotation.DataSource;
import com.bm.framework.cache.KrCacheKeyGenerator;
import com.bm.framework.config.DisconfConfiguration;
import com.bm.framework.config.datasource.MasterSlaveDataSourceConfiguration;
import com.bm.framework.event.BusinessEvent;
import com.bm.framework.event.BusinessEventListener;
import com.bm.framework.event.LocalEventDispatcherBean;
import com.bm.framework.spring.beans.KrBeanNameGenerator;
import com.bm.framework.spring.boot.autoconfigure.task.TaskAutoConfiguration;
import com.bm.framework.spring.jdbc.datasource.MasterSlaveDataSource;
import com.bm.framework.spring.jdbc.datasource.MasterSlaveDataSourceTransactionManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.core.annotation.Order;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.scheduling.annotation.Async;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.annotation.Transactional;

public class ConfigurationJobsTest {

    /**
     * Bean whose async method reports the thread it ran on and whose scheduled method records its
     * thread into a future. Later ticks call complete on a future that is already done, which
     * leaves the first thread name in place.
     */
    public static class Tasks {
        final CompletableFuture<String> scheduled = new CompletableFuture<>();

        public CompletableFuture<String> scheduledOn() {
            return scheduled;
        }

        @Async
        public CompletableFuture<String> asyncThread() {
            return CompletableFuture.completedFuture(Thread.currentThread().getName());
        }

        /**
         * The test waits up to 5 seconds for the first tick to complete the future.
         */
        @Scheduled(fixedDelay = 50)
        public void tick() {
            scheduled.complete(Thread.currentThread().getName());
        }
    }

    @Test
    public void asyncAndScheduledRunOnTheFrameworksPools() {
        // ApplicationContextRunner is immutable, so the later withPropertyValues call makes a new
        // runner and leaves this first run unchanged.
        ApplicationContextRunner runner = new ApplicationContextRunner().withConfiguration(AutoConfigurations.of(TaskAutoConfiguration.class))
                .withUserConfiguration(Tasks.class);
        runner.run(ctx -> {
            // The prefixes are the pool names the auto-configuration is expected to set: async
            // work on its executor, scheduled ticks on its scheduler.
            assertThat(ctx.getBean(Tasks.class).asyncThread().get()).startsWith("Kr-TaskExecutor-");
            assertThat(ctx.getBean(Tasks.class).scheduledOn().get(5, TimeUnit.SECONDS)).startsWith("BM-TaskScheduler-");
        });
        // With the switch off, no defaultTaskExecutor bean exists and @Async is not applied, so
        // asyncThread runs inline on the test thread.
        runner.withPropertyValues("kr.task.autoconfigure.enable=false").run(ctx -> {
            assertThat(ctx).doesNotHaveBean("defaultTaskExecutor");
            assertThat(ctx.getBean(Tasks.class).asyncThread().get()).isEqualTo(Thread.currentThread().getName());
        });
    }

    /**
     * Imports only the disconf configuration; the greeting field is filled from a placeholder, so
     * the context fails to start if the managed files do not supply managed.greeting.
     */
    @Configuration
    @Import(DisconfConfiguration.class)
    static class DisconfApp {
        @Value("${managed.greeting}")
        String greeting;
    }

    @Test
    public void disconfManagedFilesResolveInPlaceholdersAndReloadableProperties() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(DisconfApp.class)) {
            assertThat(ctx.getBean(DisconfApp.class).greeting).isEqualTo("hello from disconf");
            // The same value must also appear in the reloadable Properties built by the factory
            // bean, so placeholders and the reloadable set read the same managed file.
            Properties reloadable = (Properties) ctx.getBean(ReloadablePropertiesFactoryBean.class).getObject();
            assertThat(reloadable.getProperty("managed.greeting")).isEqualTo("hello from disconf");
        }
    }

    /**
     * Interface that lets StockReads be a separate proxied bean, so a call from Reads through it
     * passes through a proxy, unlike a call on this.
     */
    public interface Stock {
        String count();
    }

    /**
     * Marked for the slave, yet inside masterThroughAnInterface the test expects its result from
     * master: an outer master choice wins over an inner slave one.
     */
    public static class StockReads implements Stock {
        @Autowired
        Reads reads;

        @Override
        @DataSource(useSlave = true)
        public String count() {
            return reads.unmarked();
        }
    }

    /**
     * Each method returns the single name stored in table t of whichever database served the
     * query, so the result shows the route taken: master, slave1, slave2 or fallback.
     */
    public static class Reads {
        final JdbcTemplate jdbc;
        @Autowired
        Reads self;
        @Autowired
        Stock stock;

        public Reads(javax.sql.DataSource dataSource) {
            jdbc = new JdbcTemplate(dataSource);
        }

        /**
         * Unannotated, so when called outside any routed method it reads from the default target,
         * whose row is fallback.
         */
        public String unmarked() {
            return jdbc.queryForObject("select name from t", String.class);
        }

        @DataSource(useSlave = true)
        public String slave() {
            return unmarked();
        }

        @DataSource(useSlave = false)
        public String master() {
            return unmarked();
        }

        /**
         * Outer master, inner slave through the self proxy; the test expects master, so a nested
         * annotation does not override a choice already made.
         */
        @DataSource(useSlave = false)
        public String masterThenSlave() {
            return self.slave();
        }

        /**
         * Expected to return master,master: both the proxied interface call and the local call
         * stay on master.
         */
        @DataSource(useSlave = false)
        public String masterThroughAnInterface() {
            return stock.count() + "," + unmarked();
        }

        /**
         * The test expects master here: inside this transaction the slave annotation does not send
         * the read to a slave.
         */
        @Transactional
        @DataSource(useSlave = true)
        public String slaveInTransaction() {
            return unmarked();
        }
    }

    @Configuration
    @EnableTransactionManagement
    @Import(MasterSlaveDataSourceConfiguration.class)
    static class ReadWriteApp {
        /**
         * Opens a named in-memory H2 database that outlives its last connection
         * (DB_CLOSE_DELAY=-1), empties table t and stores the database name as its only row, so
         * calling it again for the same name resets rather than adds.
         */
        static DriverManagerDataSource db(String name) {
            DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1");
            new JdbcTemplate(ds).execute("create table if not exists t(name varchar(20)); delete from t; insert into t values('" + name + "')");
            return ds;
        }

        /**
         * Registers one master, two slaves and a separate default target; the map keys are lookup
         * keys only, while the row contents are what the test checks.
         */
        @Bean
        MasterSlaveDataSource dataSource() {
            MasterSlaveDataSource ds = new MasterSlaveDataSource();
            ds.setTargetMasterDataSource("master", db("master"));
            Map<Object, Object> slaves = new HashMap<>();
            slaves.put("slave1", db("slave1"));
            slaves.put("slave2", db("slave2"));
            ds.setTargetSlaveDataSources(slaves);
            ds.setDefaultTargetDataSource(db("fallback"));
            return ds;
        }

        @Bean
        MasterSlaveDataSourceTransactionManager transactionManager(MasterSlaveDataSource ds) {
            return new MasterSlaveDataSourceTransactionManager(ds);
        }

        @Bean
        Reads reads(MasterSlaveDataSource ds) {
            return new Reads(ds);
        }

        @Bean
        Stock stock() {
            return new StockReads();
        }
    }

    @Test
    public void readsAreRoutedByTheDataSourceAnnotation() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(ReadWriteApp.class)) {
            Reads reads = ctx.getBean(Reads.class);
            List<String> slaves = new ArrayList<>();
            // Forty slave reads must reach both slaves and never master or fallback.
            for (int i = 0; i < 40; i++) {
                slaves.add(reads.slave());
            }
            assertThat(slaves).contains("slave1", "slave2").containsOnly("slave1", "slave2");
            assertThat(reads.master()).isEqualTo("master");
            assertThat(reads.unmarked()).isEqualTo("fallback");
            // Also checks that master stays chosen through a nested slave call.
            assertThat(reads.masterThenSlave()).isEqualTo("master");
            assertThat(reads.masterThroughAnInterface()).isEqualTo("master,master");
            assertThat(reads.slaveInTransaction()).isEqualTo("master");
            // Repeated after the routed calls to check that no routing choice is left behind on
            // the thread.
            assertThat(reads.unmarked()).isEqualTo("fallback");
        }
    }

    enum Events { PAID, SHIPPED }

    /**
     * Each listener logs ClassName:order into CALLS, throws if its simple name equals the event's
     * throwAt value and returns false if it equals falseAt, so one event can steer every listener.
     */
    abstract static class Listener implements BusinessEventListener {
        /**
         * Static and shared by all listener instances; the test clears it before each check whose
         * exact contents matter.
         */
        static final List<String> CALLS = new ArrayList<>();
        final Events type;

        Listener(Events type) {
            this.type = type;
        }

        @Override
        public Enum<?> supportedBusinessEventType() {
            return type;
        }

        @Override
        public boolean onBusinessEvent(BusinessEvent event) {
            String name = getClass().getSimpleName();
            CALLS.add(name + ":" + event.get("order"));
            if (name.equals(event.get("throwAt"))) {
                throw new IllegalStateException(name);
            }
            return !name.equals(event.get("falseAt"));
        }
    }

    /**
     * Order values make First run before Second even though Second is registered first.
     */
    @Order(2)
    static class Second extends Listener {
        Second() {
            super(Events.PAID);
        }
    }

    @Order(1)
    static class First extends Listener {
        First() {
            super(Events.PAID);
        }
    }

    /**
     * Listens to SHIPPED only, so PAID events must never reach it.
     */
    static class Shipping extends Listener {
        Shipping() {
            super(Events.SHIPPED);
        }
    }

    @Test
    public void eventsReachTheirTypesListenersInOrder() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Second.class, First.class, Shipping.class, LocalEventDispatcherBean.class)) {
            LocalEventDispatcherBean dispatcher = ctx.getBean(LocalEventDispatcherBean.class);
            Listener.CALLS.clear();
            // Both PAID listeners return true, so the dispatch result is true and the calls appear
            // in order 1 then 2.
            assertThat(dispatcher.fireEvent(Events.PAID, new BusinessEvent(this).put("order", 7))).isTrue();
            assertThat(Listener.CALLS).containsExactly("First:7", "Second:7");
            Listener.CALLS.clear();
            // First returning false stops the chain and makes the result false; Second is never
            // called.
            assertThat(dispatcher.fireEvent(Events.PAID, new BusinessEvent(this).put("order", 8).put("falseAt", "First"))).isFalse();
            assertThat(Listener.CALLS).containsExactly("First:8");
            // With the third argument true, the exception from First is passed over, Second still
            // runs and the result is true; CALLS was not cleared and still holds First:8, hence
            // endsWith.
            assertThat(dispatcher.fireEvent(Events.PAID, new BusinessEvent(this).put("order", 9).put("throwAt", "First"), true)).isTrue();
            assertThat(Listener.CALLS).endsWith("First:9", "Second:9");
            // With false, the listener's IllegalStateException comes out wrapped in a
            // RuntimeException.
            assertThatThrownBy(() -> dispatcher.fireEvent(Events.PAID, new BusinessEvent(this).put("throwAt", "First"), false))
                    .isInstanceOf(RuntimeException.class).hasCauseInstanceOf(IllegalStateException.class);
            assertThat(Listener.CALLS).doesNotContain("Shipping:7", "Shipping:8", "Shipping:9");
        }
    }

    /**
     * calls counts real executions of price only; total has no counter.
     */
    public static class Prices {
        int calls;

        /**
         * The keyGenerator attribute names the KrCacheKeyGenerator bean that CacheApp declares.
         */
        @Cacheable(cacheNames = "prices", keyGenerator = "krCacheKeyGenerator")
        public String price(int id, String currency) {
            calls++;
            return id + currency;
        }

        @Cacheable(cacheNames = "prices", keyGenerator = "krCacheKeyGenerator")
        public String total(List<String> items) {
            return String.join("+", items);
        }
    }

    @Configuration
    @EnableCaching
    static class CacheApp {
        @Bean
        KrCacheKeyGenerator krCacheKeyGenerator() {
            return new KrCacheKeyGenerator();
        }

        @Bean
        ConcurrentMapCacheManager cacheManager() {
            return new ConcurrentMapCacheManager("prices");
        }

        @Bean
        Prices prices() {
            return new Prices();
        }
    }

    @Test
    public void cacheKeysReadClassMethodAndArguments() throws Exception {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(CacheApp.class)) {
            Prices prices = ctx.getBean(Prices.class);
            // The first call for (1, CNY) runs the method, the second is served from the cache and
            // (2, CNY) runs again, so calls ends at 2.
            assertThat(prices.price(1, "CNY")).isEqualTo("1CNY");
            assertThat(prices.price(1, "CNY")).isEqualTo("1CNY");
            assertThat(prices.price(2, "CNY")).isEqualTo("2CNY");
            assertThat(prices.total(Arrays.asList("Aa"))).isEqualTo("Aa");
            assertThat(prices.total(Arrays.asList("BB"))).isEqualTo("BB");
            // The counter is read on the target behind the proxy, because the proxy instance has
            // its own copy of the field that the method never increments.
            assertThat(((Prices) ((org.springframework.aop.framework.Advised) prices).getTargetSource().getTarget()).calls).isEqualTo(2);
            ConcurrentMap<Object, Object> store = (ConcurrentMap<Object, Object>) ctx.getBean(ConcurrentMapCacheManager.class).getCache("prices").getNativeCache();
            // Keys take the form SimpleClassName_method_arguments, with plain values joined by
            // underscores and a list written as JSON. Aa and BB share a Java hashCode, so two
            // distinct keys show the key is built from content, not hashes.
            assertThat(store.keySet()).containsExactlyInAnyOrder("Prices_price_1_CNY", "Prices_price_2_CNY", "Prices_total_[\"Aa\"]", "Prices_total_[\"BB\"]");
        }
    }

    /**
     * Scans a package with a class named Same in two subpackages; the default generator would give
     * both the same short name and the scan would fail, so the test depends on full class names.
     */
    @Configuration
    @ComponentScan(basePackages = "com.bm.names", nameGenerator = KrBeanNameGenerator.class)
    static class NamesApp {
    }

    @Test
    public void scannedBeansAreNamedByTheirFullClassName() {
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(NamesApp.class)) {
            assertThat(ctx.getBean("com.bm.names.a.Same")).isInstanceOf(com.bm.names.a.Same.class);
            assertThat(ctx.getBean("com.bm.names.b.Same")).isInstanceOf(com.bm.names.b.Same.class);
        }
    }
}
