/*
 * Logback appender that sends events to RabbitMQ through Spring AMQP. It stamps each event with
 * the current web request id and passes the configured username and password through UserUtils
 * before they are set on the connection factory.
 */
package com.bm.framework.log.logback;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.classic.spi.LoggerContextVO;
import ch.qos.logback.classic.spi.LoggingEvent;

import com.alibaba.mq.amqp.utils.UserUtils;
import com.bm.framework.util.http.KrHttpHeaders;
import com.bm.framework.util.http.WebRequestIdHolder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.springframework.amqp.rabbit.connection.RabbitConnectionFactoryBean;
import org.springframework.amqp.rabbit.logback.AmqpAppender;

public class KrAmqpAppender extends AmqpAppender{


    @Override
    protected void append(ILoggingEvent event) {
        String reqId = WebRequestIdHolder.getWebRequestId();
        // When there is no request id, an empty string is stored, so the property key is always
        // present.
        reqId=(null==reqId)?"":reqId;
        // Must be set before super.append; the event gets its own copy of the context's properties,
        // which the layout reads when the event is sent later.
        LoggerContextVO context = event.getLoggerContextVO();
        Map<String, String> properties = new HashMap<>(context.getPropertyMap());
        properties.put(KrHttpHeaders.X_Request_Id, reqId);
        ((LoggingEvent) event).setLoggerContextRemoteView(new LoggerContextVO(context.getName(), properties, context.getBirthTime()));
        super.append(event);
    }

    @Override
    protected void configureRabbitConnectionFactory(RabbitConnectionFactoryBean factoryBean) {
        // The base settings go first; the converted credentials then replace the username and
        // password they set.
        super.configureRabbitConnectionFactory(factoryBean);
        try
        {
            factoryBean.setUsername(UserUtils.getUserName(getUsername(), 1581108693131087L));
            factoryBean.setPassword(UserUtils.getPassord(getPassword()));
        } catch (InvalidKeyException | NoSuchAlgorithmException e) {
            // A conversion failure is only printed, and the factory keeps whatever credentials it
            // already had.
            e.printStackTrace();
        }
    }

}
