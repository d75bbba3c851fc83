/*
 * Rolling file appender that adds the current web request id to each event's context properties
 * under X_Request_Id before the normal append, where layouts can read it.
 */
package com.bm.framework.log.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.classic.spi.LoggingEvent;
import ch.qos.logback.core.rolling.RollingFileAppender;

import com.bm.framework.util.http.KrHttpHeaders;
import com.bm.framework.util.http.WebRequestIdHolder;

import java.util.HashMap;
import java.util.Map;

public class KrRollingFileAppender extends RollingFileAppender<ILoggingEvent> {
	@Override
	public void doAppend(ILoggingEvent eventObject) {
		String reqId = WebRequestIdHolder.getWebRequestId();
		// When no id is available, an empty string is stored, so the key is always present.
		reqId=(null==reqId)?"":reqId;
		// The event gets its own copy of the context's properties, so another request's id never
		// replaces this one.
		LoggerContextVO context = eventObject.getLoggerContextVO();
		Map<String, String> properties = new HashMap<>(context.getPropertyMap());
		properties.put(KrHttpHeaders.X_Request_Id, reqId);
		((LoggingEvent) eventObject).setLoggerContextRemoteView(new LoggerContextVO(context.getName(), properties, context.getBirthTime()));
		super.doAppend(eventObject);
	}
}
