package com.bm.framework.constants;

/**
 * Shared constant names; changing a value breaks any configuration or annotation that refers to it
 * by name.
 */
public interface KrConstants {

	/**
	 * Spring容器中Bean对象名称枚举
	 */
	public static interface BeanName{
		/**
		 * The names of TaskConfiguration's executor and scheduler beans.
		 */
		String DEFAULT_TASK_EXECUTOR = "defaultTaskExecutor";
		String DEFAULT_TASK_SCHEDULER = "defaultTaskScheduler";
	}
	/**
	 * 缓存名称枚举
	 * <p>
	 * Each cache name carries its lifetime; the expiry itself is set wherever the caches are
	 * configured, so keep the two in step.
	 */
	public static interface Cache{
		
		/************************************** 时间单位为分钟 *******************************************/
		String KR_CACHE_1_MINUTES = "kr_cache_1_minutes";
		String KR_CACHE_3_MINUTES = "kr_cache_3_minutes";
		String KR_CACHE_5_MINUTES = "kr_cache_5_minutes";
		String KR_CACHE_10_MINUTES = "kr_cache_10_minutes";
		String KR_CACHE_30_MINUTES = "kr_cache_30_minutes";
		String KR_CACHE_60_MINUTES = "kr_cache_60_minutes";
		/************************************** 时间单位为小时 *******************************************/
		String KR_CACHE_3_HOURS = "kr_cache_3_hours";
		String KR_CACHE_5_HOURS = "kr_cache_5_hours";
		String KR_CACHE_12_HOURS = "kr_cache_12_hours";
		String KR_CACHE_24_HOURS = "kr_cache_24_hours";
		/************************************** 时间单位为天*******************************************/
		String KR_CACHE_7_DAYS = "kr_cache_7_days";
		/**
		 * Day-based names run from 7 to 30 days.
		 */
		String KR_CACHE_15_DAYS = "kr_cache_15_days";
		String KR_CACHE_30_DAYS = "kr_cache_30_days";
	}
}
