/*
 * Drives the framework's web features in the test application through MockMvc and a few direct
 * context checks. Most requests use okGet or okPost so the Referer-based CSRF check passes and the
 * feature under test decides the answer. The features covered are request ids and their log lines,
 * converters and views, CSRF, JSONP, CORS, duplicate submits, the access log, interceptor order,
 * per-feature switches and the enum dictionary scan. REFERER and accessLog are shared with the
 * other interceptor tests.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.options;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.bm.app.TestApplication;
import com.bm.framework.beans.EnumWrapper;
import com.bm.framework.redis.RedisTemplateSupport;
import com.bm.framework.util.enmu.ClassPathEnmuScannerUtil;
import com.bm.framework.spring.boot.autoconfigure.interceptor.WebMVCAutoConfiguration;
import com.bm.framework.spring.boot.autoconfigure.redis.RedisTemplateSupportAutoConfiguration;
import com.bm.framework.spring.interceptor.HandlerInterceptorProxy;
import com.bm.framework.spring.interceptor.RequestIdInterceptor;
import com.bm.framework.util.http.WebRequestIdHolder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.boot.autoconfigure.data.redis.RedisAutoConfiguration;
import org.springframework.web.filter.CorsFilter;
import org.junit.runner.RunWith;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.HandlerExecutionChain;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.mock.web.MockHttpServletRequest;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = TestApplication.class)
@AutoConfigureMockMvc
public class WebJobsTest {

    /**
     * Referer whose host the CSRF check accepts; the other tests in the package reuse it.
     */
    static final String REFERER = "http://www.examplecorp.com/page";

    @Autowired
    MockMvc mvc;

    @Autowired
    ApplicationContext context;

    static MockHttpServletRequestBuilder okPost(String uri) {
        return post(uri).header("Referer", REFERER);
    }

    static MockHttpServletRequestBuilder okGet(String uri) {
        return get(uri).header("Referer", REFERER);
    }

    @Test
    public void requestIdIsHeldWhileHandledAndWrittenByTheRollingFileAppender() throws Exception {
        String id = "rid-" + UUID.randomUUID();
        // X-Request-Id becomes the request id while the request is handled; with no login
        // interceptor here, whoami shows uid -1 and locale zh_CN.
        mvc.perform(okGet("/whoami").header("X-Request-Id", id)).andExpect(content().string(id + "|-1|zh_CN"));
        // Cleared after the request, so an id does not stay on the thread for later work.
        assertThat(WebRequestIdHolder.getWebRequestId()).isNull();
        // The file layout is id|logger|message, so with no id held this line reads |rid|handled.
        LoggerFactory.getLogger("rid").info("handled");
        assertThat(Files.readAllLines(Paths.get("target/logs/app.log"))).contains("|rid|handled");
        mvc.perform(okPost("/post").header("X-Request-Id", id));
        // The access log line goes to the file too, prefixed with the request id from the header.
        assertThat(Files.readAllLines(Paths.get("target/logs/app.log"))).anyMatch(l -> l.startsWith(id + "|accessLogger|POST|/post|"));
        List<Thread> requests = new ArrayList<>();
        String a = id + "a", b = id + "b";
        // Writes only through the root FILE appender, with additivity off so each event is written
        // once.
        Logger fileOnly = (Logger) LoggerFactory.getLogger("rid.file");
        fileOnly.setAdditive(false);
        fileOnly.addAppender(((Logger) LoggerFactory.getLogger(Logger.ROOT_LOGGER_NAME)).getAppender("FILE"));
        // Two threads each hold their own id and log it 500 times; a line whose id and message
        // differ would show the id was read from the wrong thread.
        for (String rid : new String[] {a, b}) {
            requests.add(new Thread(() -> {
                WebRequestIdHolder.setWebRequestId(rid);
                for (int i = 0; i < 500; i++) {
                    fileOnly.info(rid);
                }
            }));
        }
        requests.forEach(Thread::start);
        for (Thread request : requests) {
            request.join();
        }
        assertThat(Files.readAllLines(Paths.get("target/logs/app.log"))).contains(a + "|rid.file|" + a, b + "|rid.file|" + b)
                .doesNotContain(a + "|rid.file|" + b, b + "|rid.file|" + a);
    }

    @Test
    public void convertersResourcesAndViews() throws Exception {
        mvc.perform(okGet("/json")).andExpect(content().json("{\"name\":\"bm\"}"));
        mvc.perform(okGet("/text")).andExpect(content().string("hello"));
        // Static files under /resources are served with a fixed Cache-Control max-age.
        mvc.perform(okGet("/resources/site.css")).andExpect(status().isOk())
                .andExpect(header().string("Cache-Control", "max-age=31556926"))
                .andExpect(content().string("body { color: red; }\n"));
        mvc.perform(okGet("/view")).andExpect(content().string("<html><body>Hello FreeMarker</body></html>\n"));
    }

    @Test
    public void csrfChecksTheRefererHost() throws Exception {
        String denied = "{\"code\":-403,\"msg\":\"非法来源请求！\"}";
        // A missing Referer or a foreign host gets 403 with code -403; /post/ignored and /open
        // answer without any Referer.
        mvc.perform(post("/post")).andExpect(status().isForbidden()).andExpect(content().json(denied));
        mvc.perform(post("/post").header("Referer", "http://evil.example.org/x")).andExpect(status().isForbidden());
        mvc.perform(okPost("/post")).andExpect(content().string("ok"));
        mvc.perform(post("/post/ignored")).andExpect(content().string("ok"));
        mvc.perform(post("/open")).andExpect(content().string("open"));
    }

    @Test
    public void responseUtilWrapsJsonpOnlyForPlainCallbacks() throws Exception {
        mvc.perform(post("/post").param("callback", "jQuery.cb_1"))
                .andExpect(content().string("/**/jQuery.cb_1({\"code\":-403,\"msg\":\"非法来源请求！\"});"));
        mvc.perform(post("/post").param("callback", "alert(1)//"))
                .andExpect(content().string("{\"code\":-403,\"msg\":\"非法来源请求！\"}"));
    }

    @Test
    public void corsAllowsPostFromTheCompanyDomainOnly() throws Exception {
        // Preflight from the allowed origin echoes that origin back, while another origin, or
        // method PUT, gets 403.
        mvc.perform(options("/post").header("Origin", "https://app.origin.example").header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isOk()).andExpect(header().string("Access-Control-Allow-Origin", "https://app.origin.example"));
        mvc.perform(options("/post").header("Origin", "https://evil.example.org").header("Access-Control-Request-Method", "POST"))
                .andExpect(status().isForbidden());
        mvc.perform(options("/post").header("Origin", "https://app.origin.example").header("Access-Control-Request-Method", "PUT"))
                .andExpect(status().isForbidden());
    }

    @Test
    public void duplicateSubmitIsRefusedWithinTheInterval() throws Exception {
        String nonce = UUID.randomUUID().toString();
        mvc.perform(okPost("/submit").param("n", nonce)).andExpect(content().string("ok"));
        // The repeat within the interval gets this handler's own code -9 and message, while
        // another n value passes, so the parameters form part of the key.
        mvc.perform(okPost("/submit").param("n", nonce)).andExpect(content().json("{\"code\":-9,\"msg\":\"dup\"}"));
        mvc.perform(okPost("/submit").param("n", nonce + "x")).andExpect(content().string("ok"));
        mvc.perform(okPost("/submit/plain").param("n", nonce));
        // /submit/plain has no custom reply, so its repeat gets the default code -1 and message.
        mvc.perform(okPost("/submit/plain").param("n", nonce)).andExpect(content().json("{\"code\":-1,\"msg\":\"不能重复提交，请稍后再试！\"}"));
        mvc.perform(okGet("/submit").param("n", nonce)).andExpect(status().isMethodNotAllowed());
        // /submit/unlock lets the same nonce through twice in a row.
        mvc.perform(okPost("/submit/unlock").param("n", nonce)).andExpect(content().string("ok"));
        mvc.perform(okPost("/submit/unlock").param("n", nonce)).andExpect(content().string("ok"));
    }

    interface Requests {
        void send() throws Exception;
    }

    /** The lines that the logger accessLogger writes while the requests are sent. */
    static List<String> accessLog(Requests requests) throws Exception {
        // A ListAppender keeps events in memory and drops them unless started; it is detached in
        // finally so later tests do not feed it.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger("accessLogger")).addAppender(log);
        try {
            requests.send();
        } finally {
            ((Logger) LoggerFactory.getLogger("accessLogger")).detachAppender(log);
        }
        return log.list.stream().map(ILoggingEvent::getFormattedMessage).collect(Collectors.toList());
    }

    @Test
    public void accessLogWritesOneLinePerPost() throws Exception {
        List<String> lines = accessLog(() -> {
            mvc.perform(okPost("/post").param("a", "1").header("X-Request-Id", "r1"));
            mvc.perform(okGet("/text"));
            mvc.perform(post("/post/ignored"));
        });
        // Only the POST to /post is logged, not the GET or the ignored path, in the form
        // method|path|params|uid|number|request id, with uid -1 and no user.
        assertThat(lines).hasSize(1);
        assertThat(lines.get(0)).matches("POST\\|/post\\|a=1\\|-1\\|\\d+\\|r1");
    }

    @Test
    public void businessExceptionBecomesJsonFailure() throws Exception {
        mvc.perform(okPost("/fail")).andExpect(content().json("{\"code\":-1,\"msg\":\"bad input\"}"));
    }

    @Test
    public void interceptorsAreRegisteredInOrderAfterTheRequestId() throws Exception {
        Map<String, HandlerInterceptorProxy> proxies = context.getBeansOfType(HandlerInterceptorProxy.class);
        // The request id interceptor is not one of these four proxies, yet it comes first in the
        // chain below.
        assertThat(proxies.keySet()).containsExactlyInAnyOrder("csrfInterceptor", "duplicateSubmitInterceptor", "logInterceptor", "i18nInterceptor");
        // getHandler builds the chain for a mock request without running it; the ConversionService
        // and ResourceUrlProvider exposing interceptors that Spring MVC adds are filtered out.
        HandlerExecutionChain chain = context.getBean("requestMappingHandlerMapping", RequestMappingHandlerMapping.class)
                .getHandler(new MockHttpServletRequest("POST", "/post"));
        List<String> names = java.util.Arrays.stream(chain.getInterceptors()).map(i -> i.getClass().getSimpleName())
                .filter(n -> !n.contains("ConversionService") && !n.contains("ResourceUrlProvider")).collect(Collectors.toList());
        assertThat(names).containsExactly(RequestIdInterceptor.class.getSimpleName(), "CsrfInterceptor",
                "DuplicateSubmitInterceptor", "LogInterceptor", "I18nInterceptor");
    }

    @Test
    public void eachWebJobHasItsSwitch() {
        // A bare web context with only these auto-configurations and every bm.mvc switch off
        // starts with no proxy and no CorsFilter. RedisTemplateSupport is still created, so these
        // switches do not affect it.
        new org.springframework.boot.test.context.runner.WebApplicationContextRunner()
                .withConfiguration(org.springframework.boot.autoconfigure.AutoConfigurations.of(WebMVCAutoConfiguration.class,
                        RedisAutoConfiguration.class, RedisTemplateSupportAutoConfiguration.class))
                .withPropertyValues("bm.mvc.csrf.enable=false", "bm.mvc.cors.enable=false", "bm.mvc.submit.enable=false",
                        "bm.mvc.log.enable=false", "bm.mvc.i18n.enable=false")
                .run(ctx -> {
                    assertThat(ctx).hasNotFailed().doesNotHaveBean(HandlerInterceptorProxy.class).doesNotHaveBean(CorsFilter.class);
                    assertThat(ctx).hasSingleBean(RedisTemplateSupport.class);
                });
    }

    @Test
    public void publicDictionariesOfTheApplicationAreScanned() {
        Map<String, List<EnumWrapper>> dicts = context.getBean(ClassPathEnmuScannerUtil.class).getPublicDicts();
        // Only OrderStatus is found, holding NEW with code 10 and then PAID with code 20, each
        // with its own desc and the shared descr.
        assertThat(dicts).containsOnlyKeys("OrderStatus");
        assertThat(dicts.get("OrderStatus")).extracting(EnumWrapper::getCode, EnumWrapper::getValue, EnumWrapper::getDesc, EnumWrapper::getDescr)
                .containsExactly(org.assertj.core.groups.Tuple.tuple(10, "NEW", "新建", "订单状态"), org.assertj.core.groups.Tuple.tuple(20, "PAID", "已支付", "订单状态"));
    }
}
