/*
 * Sets up the thread pools that Spring's @Scheduled and @Async methods run on, registering each as
 * a named bean and handing it to Spring through the AsyncConfigurer and SchedulingConfigurer
 * callbacks. Because the class is a proxied configuration, the calls to taskExecutor() and
 * threadPoolTaskScheduler() inside those callbacks return the registered beans rather than new
 * pools.
 */
package com.bm.framework.config;

import com.bm.framework.constants.KrConstants;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.aop.interceptor.AsyncUncaughtExceptionHandler;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.AsyncConfigurer;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.SchedulingConfigurer;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;
import org.springframework.scheduling.config.ScheduledTaskRegistrar;

/**
 * 配置schedule/async任务执行线程池
 */
@Configuration
@EnableScheduling
@EnableAsync
public class TaskConfiguration implements AsyncConfigurer, SchedulingConfigurer {

    @Override
    public Executor getAsyncExecutor() {
        return taskExecutor();
    }

    @Override
    public AsyncUncaughtExceptionHandler getAsyncUncaughtExceptionHandler() {
        // Returning null leaves Spring's default handler in place for exceptions thrown by void
        // async methods.
        return null;
    }

    // 配置定时任务执行线程池
    @Override
    public void configureTasks(ScheduledTaskRegistrar taskRegistrar) {
        taskRegistrar.setTaskScheduler(threadPoolTaskScheduler());
    }

    // 定时任务线程池
    @Bean(name = KrConstants.BeanName.DEFAULT_TASK_SCHEDULER)
    public ThreadPoolTaskScheduler threadPoolTaskScheduler() {
        // No pool size is set, so the scheduler keeps its default single thread and scheduled
        // tasks run one at a time.
        ThreadPoolTaskScheduler scheduler = new ThreadPoolTaskScheduler();
        // 线程名字前缀
        scheduler.setThreadNamePrefix("BM-TaskScheduler-");
        // 该方法用来设置线程池关闭的时候等待所有任务都完成再继续销毁其他的Bean
        scheduler.setWaitForTasksToCompleteOnShutdown(true);
        return scheduler;
    }

    @Bean(name = KrConstants.BeanName.DEFAULT_TASK_EXECUTOR)
    public Executor taskExecutor() {
        // Tasks beyond the 8 core threads wait in the queue; extra threads, up to 50, start only
        // once 10000 tasks are queued, and past that the caller-runs policy executes the task on
        // the submitting thread, slowing the producer instead of dropping work.
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        //核心线程数
        executor.setCorePoolSize(8);
        //最大线程数
        executor.setMaxPoolSize(50);
        //线程池所使用的缓冲队列
        executor.setQueueCapacity(10000);
        //线程池中的线程名的前缀
        executor.setThreadNamePrefix("Kr-TaskExecutor-");
        // 用来设置线程池关闭的时候等待所有任务都完成再继续销毁其他的Bean
        executor.setWaitForTasksToCompleteOnShutdown(true);
        // 设置拒绝策略：当pool已经达到max size的时候，如何处理新任务
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return executor;
    }
}
