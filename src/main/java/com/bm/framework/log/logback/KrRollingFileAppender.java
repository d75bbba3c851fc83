package com.bm.framework.log.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.bm.framework.util.http.WebRequestIdHolder;

/**
 * Stamps each event with the current request id before it is written to the rolling file.
 */
public class KrRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
	@Override
	public void doAppend(ILoggingEvent eventObject) {
		String reqId = WebRequestIdHolder.getWebRequestId();
		// Null becomes an empty string so the property is always present.
		reqId=(null==reqId)?"":reqId;
		eventObject.getLoggerContextVO().getPropertyMap().put("X-Request-Id", reqId);
		super.doAppend(eventObject);
	}
}
