package com.bm.framework.event;

/**
 * 系统业务监听器管理类
 */
public interface LocalEventDispatcher {
	/**
	 * 执行系统业务事件，监听器抛出的异常将被忽略
	 * 
	 * @param eventType
	 * @return true-成功 false-失败
	 */
	<T extends Enum<T>> boolean fireEvent(T eventType, BusinessEvent event);
	/**
	 * 执行系统业务事件
	 * 
	 * @param eventType
	 * @return true-成功 false-失败
	 */
	<T extends Enum<T>> boolean fireEvent(T eventType, BusinessEvent event, boolean suppressException);
}
