package com.bm.framework.event;

/**
 * 业务事件监听器
 */
public interface BusinessEventListener {
	/**
	 * 监听的业务事件类型,一个监听器只能监听一个业务事件类型
	 */
	Enum<?> supportedBusinessEventType();
	/**
	 * 当接收到指定的业务事件类型时触发该事件的回调
	 * 
	 * @param event
	 * @return true-成功 false-失败
	 */
	boolean onBusinessEvent(BusinessEvent event);
}
