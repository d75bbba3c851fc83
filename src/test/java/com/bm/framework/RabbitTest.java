/*
 * Runs the test application against a local RabbitMQ broker and checks two things. Under the test
 * profile, its one connection factory signs in with the plain credentials; under prod, it signs in
 * with a derived, Base64-encoded username. Log events configured from logback-amqp.xml reach a
 * topic exchange carrying the thread's request id. Each test creates and closes its own contexts
 * and connections, so the tests share no state, but a broker must be running.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.LoggerContext;
import ch.qos.logback.classic.joran.JoranConfigurator;

import com.bm.app.TestApplication;
import com.bm.framework.util.http.WebRequestIdHolder;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.AnonymousQueue;
import org.springframework.amqp.core.BindingBuilder;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.TopicExchange;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

public class RabbitTest {

    /**
     * Only the profile and credentials vary between cases. Host, port, virtual host, instance id
     * 1588 and publisher confirms and returns are fixed, and the last two are checked on the
     * factory.
     */
    static ConfigurableApplicationContext app(String profile, String username, String password) {
        return new SpringApplicationBuilder(TestApplication.class).web(WebApplicationType.NONE).run("--spring.profiles.active=" + profile,
                "--spring.rabbitmq.virtualHost=/", "--spring.rabbitmq.host=127.0.0.1", "--spring.rabbitmq.port=5672",
                "--spring.rabbitmq.username=" + username, "--spring.rabbitmq.password=" + password, "--aliyun.mq.instanceId=1588",
                "--spring.rabbitmq.publisher-confirms=true", "--spring.rabbitmq.publisher-returns=true");
    }

    @Test
    public void theApplicationsConnectionFactorySignsInPlainOrSigned() {
        try (ConfigurableApplicationContext app = app("test", "guest", "guest")) {
            assertThat(app.getBeansOfType(ConnectionFactory.class)).hasSize(1);
            CachingConnectionFactory factory = app.getBean(CachingConnectionFactory.class);
            assertThat(factory.isPublisherConfirms()).isTrue();
            assertThat(factory.isPublisherReturns()).isTrue();
            assertThat(factory.getRabbitConnectionFactory().getUsername()).isEqualTo("guest");
            assertThat(factory.getRabbitConnectionFactory().getVirtualHost()).isEqualTo("/");
            RabbitAdmin admin = new RabbitAdmin(factory);
            // AnonymousQueue has a generated name and is non-durable, exclusive and auto-delete,
            // so it goes away with the connection and cannot clash between runs.
            Queue queue = new AnonymousQueue();
            admin.declareQueue(queue);
            RabbitTemplate template = app.getBean(RabbitTemplate.class);
            template.convertAndSend(queue.getName(), Collections.singletonMap("order", 7));
            // The application's template must turn the map into JSON, giving content type
            // application/json and body {"order":7}; receive waits at most 5000 ms and yields null
            // when nothing arrived.
            Message message = template.receive(queue.getName(), 5000);
            assertThat(message.getMessageProperties().getContentType()).isEqualTo("application/json");
            assertThat(new String(message.getBody(), StandardCharsets.UTF_8)).isEqualTo("{\"order\":7}");
        }
        // Under prod the access key is not sent as is: the username decodes to "0:", the instance
        // id and the key, here 0:1588:test-ak, and the round trip below shows the broker accepts
        // these credentials.
        try (ConfigurableApplicationContext app = app("prod", "test-ak", "test-sk")) {
            CachingConnectionFactory factory = app.getBean(CachingConnectionFactory.class);
            String user = factory.getRabbitConnectionFactory().getUsername();
            assertThat(new String(Base64.getDecoder().decode(user), StandardCharsets.UTF_8)).isEqualTo("0:1588:test-ak");
            RabbitAdmin admin = new RabbitAdmin(factory);
            Queue queue = new AnonymousQueue();
            admin.declareQueue(queue);
            RabbitTemplate template = app.getBean(RabbitTemplate.class);
            template.convertAndSend(queue.getName(), Collections.singletonMap("signed", true));
            assertThat((Map<Object, Object>) template.receiveAndConvert(queue.getName(), 5000)).containsEntry("signed", true);
        }
        // Same key with a wrong secret: the context still starts, and the failure shows only as an
        // AmqpException once a connection is created.
        try (ConfigurableApplicationContext app = app("prod", "test-ak", "wrong-sk")) {
            assertThatThrownBy(() -> app.getBean(CachingConnectionFactory.class).createConnection()).isInstanceOf(AmqpException.class);
        }
    }

    /**
     * A standalone logback context, apart from the application's; both properties are put before
     * doConfigure because the file is read and applied during that call.
     */
    static LoggerContext logbackFromFile(String secret) throws Exception {
        LoggerContext context = new LoggerContext();
        context.putProperty("amqp.accessKey", "test-ak");
        context.putProperty("amqp.secret", secret);
        JoranConfigurator configurator = new JoranConfigurator();
        configurator.setContext(context);
        configurator.doConfigure(RabbitTest.class.getResource("/logback-amqp.xml"));
        return context;
    }

    @Test
    public void logEventsAreShippedWithTheRequestId() throws Exception {
        CachingConnectionFactory guest = new CachingConnectionFactory("127.0.0.1", 5672);
        LoggerContext logback = logbackFromFile("test-sk");
        try {
            RabbitAdmin admin = new RabbitAdmin(guest);
            // Random name, non-durable and exclusive, bound to amq.topic with routing key bm.log,
            // so only this test's connection reads the shipped events.
            Queue queue = new Queue("bm.log." + UUID.randomUUID(), false, true, false);
            admin.declareQueue(queue);
            admin.declareBinding(BindingBuilder.bind(queue).to(new TopicExchange("amq.topic")).with("bm.log"));
            RabbitTemplate template = new RabbitTemplate(guest);
            String id = UUID.randomUUID().toString();
            // The first event is logged while an id is held and the second after it is cleared.
            // The bodies id|paid and |shipped show that the id is taken at logging time and is
            // empty when none is held; arrival order is not asserted.
            WebRequestIdHolder.setWebRequestId(id);
            logback.getLogger("shipped").info("paid");
            WebRequestIdHolder.clearWebRequestId();
            logback.getLogger("shipped").info("shipped");
            Message first = template.receive(queue.getName(), 10000);
            Message second = template.receive(queue.getName(), 10000);
            assertThat(Arrays.asList(new String(first.getBody(), StandardCharsets.UTF_8), new String(second.getBody(), StandardCharsets.UTF_8)))
                    .containsExactlyInAnyOrder(id + "|paid", "|shipped");
        } finally {
            // Stopping the logback context stops its appenders, and destroy closes the guest
            // factory's connections.
            logback.stop();
            guest.destroy();
        }
    }
}
