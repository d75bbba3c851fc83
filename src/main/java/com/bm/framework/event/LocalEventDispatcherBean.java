/*
 * Looks up every BusinessEventListener bean in the Spring context on each fire, keeps those whose
 * supported type equals the given enum, sorts them by Spring order and calls them in turn. A
 * listener returning false stops dispatch with false. An exception is logged, then either skipped
 * or rethrown wrapped in a RuntimeException, depending on suppressException.
 */
package com.bm.framework.event;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationAwareOrderComparator;

/**
 * 系统业务监听器触发类
 * <p>
 * Dispatches a business event to the listeners for its type, in order, stopping at the first
 * failure.
 */
public class LocalEventDispatcherBean implements LocalEventDispatcher {
	private static final Logger logger = LoggerFactory.getLogger(LocalEventDispatcherBean.class);
	@Autowired
	private ApplicationContext context;

	/**
	 * {@inheritDoc}
	 * 
	 * @see LocalEventDispatcher#fireEvent(Enum, BusinessEvent)
	 */
	@Override
	public <T extends Enum<T>> boolean fireEvent(T eventType, BusinessEvent event) {
		// The two-argument form suppresses listener exceptions.
		return fireEvent(eventType, event, true);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see LocalEventDispatcher#fireEvent(Enum, BusinessEvent, boolean)
	 */
	@Override
	public <T extends Enum<T>> boolean fireEvent(T eventType, BusinessEvent event, boolean suppressException) {
		List<BusinessEventListener> listeners = fetchSortedListeners(eventType);
		// If there are no listener beans (null) or none match, nothing is called and the result is
		// true.
		if (CollectionUtils.isNotEmpty(listeners)) {
			for (BusinessEventListener listener : listeners) {
				try {
					if (!listener.onBusinessEvent(event)) {
						return false;
					}
				} catch (Throwable e) {
					logger.error("业务监听器调用异常", e);
					if (suppressException) {
						// A suppressed exception does not count as failure: the remaining
						// listeners still run and the call can still return true.
						continue;
					}
					throw new RuntimeException("业务监听器调用异常", e);
				}
			}
		}
		return true;
	}

	private <T extends Enum<T>> List<BusinessEventListener> fetchSortedListeners(T eventType) {
		Map<String, BusinessEventListener> beanMap = context.getBeansOfType(BusinessEventListener.class);
		if (MapUtils.isEmpty(beanMap)) {
			return null;
		}
		List<BusinessEventListener> matchedListeners = new LinkedList<BusinessEventListener>();
		for (BusinessEventListener listener : beanMap.values()) {
			if (eventType.equals(listener.supportedBusinessEventType())) {
				matchedListeners.add(listener);
				// 同一事件类型可能有多个监听器,此处不能跳出循环
			}
		}
		// Order comes from Ordered or @Order. Listeners with order 1 and 5 run 1 first; listeners
		// with neither run last.
		AnnotationAwareOrderComparator.sort(matchedListeners);
		return matchedListeners;
	}
}
