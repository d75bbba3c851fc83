/*
 * Adds login, permission and request-frequency interceptors to the test application, each with its
 * own callback, and drives them through MockMvc as users named by the email in a CAS principal.
 * The login callback turns the email into a session, and the permission callback decides by uid.
 * The frequency interceptor reads the uid from the session holder, so it is ordered after login
 * (orders 0, 2 and 4). BASE is random per run so that uids, and the frequency counts kept through
 * Redis, do not collide with earlier runs.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.bm.app.TestApplication;
import com.bm.framework.redis.RedisTemplateSupport;
import com.bm.framework.spring.interceptor.AbstractRequestFrequencyInterceptor;
import com.bm.framework.spring.interceptor.HandlerInterceptorProxy;
import com.bm.framework.spring.interceptor.LoginInterceptor;
import com.bm.framework.spring.interceptor.PermissionInterceptor;
import com.bm.framework.spring.interceptor.UserSession;
import com.bm.framework.spring.interceptor.UserSessionHolder;
import com.bm.framework.util.spring.HandlerMethodUtil;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

@RunWith(SpringRunner.class)
@SpringBootTest(classes = {TestApplication.class, RegisteredInterceptorsTest.Interceptors.class})
@AutoConfigureMockMvc
public class RegisteredInterceptorsTest {

    /** Users by email: their uid is BASE + the number before the @; "anon" has no session. */
    static final int BASE = ThreadLocalRandom.current().nextInt(1_000_000, 2_000_000);
    // Arguments of the most recent permission callback, read back by the test to see what the
    // interceptor passes in.
    static final AtomicReference<String[]> PERMISSION_ARGS = new AtomicReference<>();

    @Configuration
    static class Interceptors {
        @Bean
        HandlerInterceptorProxy loginInterceptor() {
            // Emails starting with anon give no session and zero... gives uid 0; otherwise the
            // number before @ is added to BASE, so 10@corp becomes BASE + 10, always with locale
            // en_US.
            return new HandlerInterceptorProxy().setPath("/**").setOrder(0).setHandlerInterceptor(new LoginInterceptor(
                    email -> email.startsWith("anon") ? null : new UserSession(email.startsWith("zero") ? 0 : BASE + Integer.parseInt(email.split("@")[0]), Locale.US)));
        }

        @Bean
        HandlerInterceptorProxy permissionInterceptor() {
            // args[0] is the uid as text, followed by the controller class name and the method
            // name. Relative uid 1 returns false, 2 returns null, 3 throws, and any other returns
            // true. The test expects the first three to be denied, and also uid 0, for which this
            // callback would return true.
            return new HandlerInterceptorProxy().setPath("/**").setOrder(2).setHandlerInterceptor(new PermissionInterceptor(args -> {
                PERMISSION_ARGS.set(args);
                int uid = Integer.parseInt(args[0]) - BASE;
                if (uid == 3) {
                    throw new IllegalStateException("callback failed");
                }
                return uid == 2 ? null : uid != 1;
            }));
        }

        @Bean
        HandlerInterceptorProxy frequencyInterceptor(RedisTemplateSupport redis) {
            AbstractRequestFrequencyInterceptor interceptor = new AbstractRequestFrequencyInterceptor() {
                @Override
                protected String extractUserId(HttpServletRequest request) {
                    // Null without a session, so anonymous calls carry no user id; the test shows
                    // three anon calls in a row all passing where a signed-in user is stopped at
                    // the third.
                    return UserSessionHolder.getCurrentUser() == null ? null : String.valueOf(UserSessionHolder.getCurrentUid());
                }
            };
            // The subclass is built by hand here, so its Redis support is set directly rather than
            // injected.
            interceptor.setRedisTemplateSupport(redis);
            return new HandlerInterceptorProxy().setPath("/**").setOrder(4).setHandlerInterceptor(interceptor);
        }
    }

    @Autowired
    MockMvc mvc;

    @Autowired
    RequestMappingHandlerMapping handlerMapping;

    // Adds the Referer the CSRF check accepts, then a CAS principal. A null email sends no
    // principal, an empty one sends a principal without an email attribute, and any other value
    // becomes the email attribute.
    static MockHttpServletRequestBuilder as(MockHttpServletRequestBuilder request, String email) {
        request.header("Referer", WebJobsTest.REFERER);
        return email == null ? request : request.principal(new AttributePrincipalImpl("cas-user",
                email.isEmpty() ? Collections.emptyMap() : Collections.singletonMap("email", email)));
    }

    @Test
    public void loginBindsTheCallbacksUserForTheRequest() throws Exception {
        // whoami answers null|uid|locale; the holder is empty once the request is done, so the
        // session is bound only while the request is handled.
        mvc.perform(as(get("/whoami"), "10@corp")).andExpect(content().string("null|" + (BASE + 10) + "|en_US"));
        assertThat(UserSessionHolder.getCurrentUser()).isNull();
        // No principal gives an empty 200 body, while a principal without email is refused with
        // code -1 and a message naming email; /open and /post/ignored answer with no principal at
        // all.
        mvc.perform(as(get("/whoami"), null)).andExpect(status().isOk()).andExpect(content().string(""));
        mvc.perform(as(get("/whoami"), "")).andExpect(content().json("{\"code\":-1}")).andExpect(content().string(org.hamcrest.Matchers.containsString("email")));
        mvc.perform(as(post("/open"), null)).andExpect(content().string("open"));
        mvc.perform(as(post("/post/ignored"), null)).andExpect(content().string("ok"));
    }

    @Test
    public void theUidReachesTheAccessLogAndTheDuplicateSubmitKey() throws Exception {
        List<String> lines = WebJobsTest.accessLog(() -> mvc.perform(as(post("/post"), "11@corp")).andExpect(content().string("ok")));
        // The access log line holds method, path, empty parameters and then the uid BASE + 11.
        assertThat(lines.get(0)).startsWith("POST|/post||" + (BASE + 11) + "|");
        String nonce = UUID.randomUUID().toString();
        mvc.perform(as(post("/submit"), "11@corp").param("n", nonce)).andExpect(content().string("ok"));
        // The same nonce from another user passes, so the duplicate-submit key includes the uid,
        // and only user 11's repeat gets code -9.
        mvc.perform(as(post("/submit"), "12@corp").param("n", nonce)).andExpect(content().string("ok"));
        mvc.perform(as(post("/submit"), "11@corp").param("n", nonce)).andExpect(content().json("{\"code\":-9}"));
    }

    @Test
    public void permissionCallbackDecides() throws Exception {
        String denied = "{\"code\":-4033,\"msg\":\"你没有操作权限，请联系管理员！\"}";
        mvc.perform(as(post("/post"), "20@corp")).andExpect(content().string("ok"));
        // The callback received the uid as text, the controller class and the handler method name.
        assertThat(PERMISSION_ARGS.get()).containsExactly(String.valueOf(BASE + 20), "com.bm.app.WebController", "post");
        mvc.perform(as(post("/post"), "1@corp")).andExpect(content().json(denied));
        mvc.perform(as(post("/post"), "2@corp")).andExpect(content().json(denied));
        mvc.perform(as(post("/post"), "3@corp")).andExpect(content().json(denied));
        mvc.perform(as(post("/post"), "zero@corp")).andExpect(content().json(denied));
        // /whoami still lets denied user 1 through, and /error answers without -4033 even though
        // error is among the checked methods below.
        mvc.perform(as(get("/whoami"), "1@corp")).andExpect(content().string("null|" + (BASE + 1) + "|en_US"));
        mvc.perform(as(get("/error"), "1@corp")).andExpect(content().string(org.hamcrest.Matchers.not(org.hamcrest.Matchers.containsString("-4033"))));
        // Names the handler methods that carry the permission check; comparing by name alone means
        // overloads would count once.
        Set<String> checked = HandlerMethodUtil.getPermissionCheckedHandlerMethods(handlerMapping).values().stream()
                .map(m -> m.getMethod().getName()).collect(Collectors.toSet());
        assertThat(checked).containsExactlyInAnyOrder("json", "text", "view", "post", "submit", "submitPlain", "submitUnlock", "fail",
                "limited", "limitedItem", "error", "errorHtml", "order", "create", "users", "accounts");
    }

    @Test
    public void frequencyLimitCountsCallsOrDistinctParameterValues() throws Exception {
        // /limited allows two calls per user within the window, then answers with its own code 42
        // and message; user 31 has a separate count.
        mvc.perform(as(get("/limited"), "30@corp")).andExpect(content().string("ok"));
        mvc.perform(as(get("/limited"), "30@corp")).andExpect(content().string("ok"));
        mvc.perform(as(get("/limited"), "30@corp")).andExpect(content().json("{\"code\":42,\"msg\":\"slow down\"}"));
        mvc.perform(as(get("/limited"), "31@corp")).andExpect(content().string("ok"));
        for (int i = 0; i < 3; i++) {
            mvc.perform(as(get("/limited"), "anon@corp")).andExpect(content().string("ok"));
        }
        // /limited/{x} counts distinct values rather than calls: a, a and b pass, and the third
        // distinct value c is refused with the default code 1 and message.
        mvc.perform(as(get("/limited/a"), "32@corp")).andExpect(content().string("a"));
        mvc.perform(as(get("/limited/a"), "32@corp")).andExpect(content().string("a"));
        mvc.perform(as(get("/limited/b"), "32@corp")).andExpect(content().string("b"));
        mvc.perform(as(get("/limited/c"), "32@corp")).andExpect(content().json("{\"code\":1,\"msg\":\"您请求的过于频繁，请稍后再试！\"}"));
        // Waits past the window; both users then pass again, so the counts expire within 3100 ms.
        Thread.sleep(3100);
        mvc.perform(as(get("/limited"), "30@corp")).andExpect(content().string("ok"));
        mvc.perform(as(get("/limited/c"), "32@corp")).andExpect(content().string("c"));
    }
}
