/*
 * Covers the framework's standalone utilities: an AOP aspect that validates annotated parameters
 * and logs calls, direct checks of ValidateParamUtil, formula evaluation over maps with JEP,
 * salted time-limited tokens, time range algebra, icon discovery against local JDK HTTP servers,
 * and small codec, random string, IP, class and domain helpers. Each test builds its own inputs.
 * The icon test starts and stops its own servers, and the validation test attaches a log appender
 * only while its context is open.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;

import com.bm.framework.exception.BusinessException;
import com.bm.framework.util.ClassUtil;
import com.bm.framework.util.ExpressionUtil;
import com.bm.framework.util.codec.Md5Utils;
import com.bm.framework.util.codec.RandomStringUtil;
import com.bm.framework.util.encry.TokenType;
import com.bm.framework.util.encry.TokenUtil;
import com.bm.framework.util.http.IpCheck;
import com.bm.framework.util.http.IpUtil;
import com.bm.framework.util.http.KrDomainUtil;
import com.bm.framework.util.icon.IconUtils;
import com.bm.framework.util.list.MethodValidateAnnotation;
import com.bm.framework.util.list.MethodValidateParamAop;
import com.bm.framework.util.list.Tuple;
import com.bm.framework.util.list.ValidateParam;
import com.bm.framework.util.list.ValidateParamUtil;
import com.bm.framework.util.time.TimeRange;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.junit.Test;
import org.nfunk.jep.JEP;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.mock.web.MockHttpServletRequest;

public class OtherUtilTest {

    /**
     * Lombok supplies the getter, equals and the one-argument constructor used below.
     */
    @Data
    @AllArgsConstructor
    public static class Person {
        private String name;
    }

    public static class People {
        @MethodValidateAnnotation("save a person")
        public String save(@ValidateParam({"name"}) Person person) {
            return "saved " + person.getName();
        }

        @MethodValidateAnnotation
        public String page(@ValidateParam({"name"}) Person person, int size) {
            return size + " of " + person.getName();
        }

        /**
         * On a list parameter the listed fields are checked in each element, and an empty list is
         * rejected.
         */
        @MethodValidateAnnotation
        public int saveAll(@ValidateParam({"name"}) List<Person> people) {
            return people.size();
        }
    }

    /**
     * Turns on proxying so MethodValidateParamAop wraps the methods of People.
     */
    @EnableAspectJAutoProxy
    static class AopApp {
    }

    @Test
    public void annotatedParametersAreCheckedAndCallsLogged() {
        // Captures the aspect's logging on the People logger; it is detached in finally so later
        // tests are unaffected.
        ListAppender<ILoggingEvent> log = new ListAppender<>();
        log.start();
        ((Logger) LoggerFactory.getLogger(People.class)).addAppender(log);
        try (AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(AopApp.class, MethodValidateParamAop.class, People.class)) {
            People people = ctx.getBean(People.class);
            assertThat(people.save(new Person("ann"))).isEqualTo("saved ann");
            // The log must hold a start line, the description, each argument as JSON, the return
            // value and an elapsed-time line.
            assertThat(log.list).extracting(ILoggingEvent::getFormattedMessage).anyMatch(m -> m.contains("save()开始"))
                    .anyMatch(m -> m.contains("describe:(save a person)")).anyMatch(m -> m.contains("param0 : ") && m.contains("\"name\":\"ann\""))
                    .anyMatch(m -> m.equals("save()=>return:saved ann")).anyMatch(m -> m.contains("save()结束耗时"));
            assertThat(people.saveAll(Arrays.asList(new Person("a"), new Person("b")))).isEqualTo(2);
            assertThat(people.page(new Person("ann"), 10)).isEqualTo("10 of ann");
            // The message names the failing field path, here ending in .name.
            assertThatThrownBy(() -> people.page(new Person(null), 10)).isInstanceOf(BusinessException.class).hasMessageContaining(".name");
            // A null argument and a Person without a name are both reported as illegal parameter.
            assertThatThrownBy(() -> people.save(null)).isInstanceOf(BusinessException.class).hasMessageContaining("illegal parameter");
            assertThatThrownBy(() -> people.save(new Person(null))).isInstanceOf(BusinessException.class).hasMessageContaining("illegal parameter").hasMessageContaining(".name");
            assertThatThrownBy(() -> people.saveAll(new ArrayList<>())).isInstanceOf(BusinessException.class).hasMessageContaining("illegal parameter");
            assertThatThrownBy(() -> people.saveAll(Arrays.asList(new Person("a"), new Person(null)))).isInstanceOf(BusinessException.class);
        } finally {
            ((Logger) LoggerFactory.getLogger(People.class)).detachAppender(log);
        }
        // Each Tuple pairs a value with the message to throw if the value is missing; the missing
        // one's message is thrown unchanged.
        ValidateParamUtil.validateParam(new Tuple<>("x", "x is required"));
        assertThatThrownBy(() -> ValidateParamUtil.validateParam(new Tuple<>("x", "x"), new Tuple<>(null, "y is required")))
                .isInstanceOf(BusinessException.class).hasMessage("y is required");
        // The varargs form takes a message prefix followed by the values to check; null and empty
        // collections fail, and the reported index counts the checked values from 1.
        ValidateParamUtil.validateParam("order: ", "a", Collections.singletonList(1));
        // The null comes after "a", so it is index 2.
        assertThatThrownBy(() -> ValidateParamUtil.validateParam("order: ", "a", null)).hasMessage("order: 非法参数！index : 2 不能为空");
        assertThatThrownBy(() -> ValidateParamUtil.validateParam("order: ", "a", "b", new ArrayList<>())).hasMessage("order: 非法参数！index : 3 不能为空");
        // A null prefix leaves the message without one.
        assertThatThrownBy(() -> ValidateParamUtil.validateParam(null, "a", null)).hasMessage("非法参数！index : 2 不能为空");
        assertThatThrownBy(() -> ValidateParamUtil.validateParam(null, new ArrayList<>())).hasMessage("非法参数！index : 1 不能为空");
    }

    @Test
    public void formulasAreWorkedOutOverAMap() {
        // Values may be strings or numbers; price is the string 2.5 and still takes part in
        // arithmetic.
        Map<String, Object> map = new HashMap<>();
        map.put("price", "2.5");
        map.put("qty", 3);
        ExpressionUtil.workOutMap(map, "price*qty+1", "total");
        // 2.5 * 3 + 1 = 8.5.
        assertThat(map.get("total")).isEqualTo(8.5);
        ExpressionUtil.workOutMap(map, "qty/7", "share");
        // 3 / 7 is 0.428..., stored as 0.43, which shows the result rounded to two decimals.
        assertThat(map.get("share")).isEqualTo(0.43);
        ExpressionUtil.workOutMap(map, "price * (qty - 1)", "spaced");
        // Spaces are accepted: 2.5 * (3 - 1) = 5.0.
        assertThat(map.get("spaced")).isEqualTo(5.0);
        // discount is not in the map, so nothing is written under net and no exception escapes.
        ExpressionUtil.workOutMap(map, "price*discount", "net");
        assertThat(map).doesNotContainKey("net");
        JEP jep = new JEP();
        jep.addVariable("x", 2.0);
        // A nonzero result counts as true and zero as false: x - 1 = 1, x - 2 = 0; an empty
        // expression counts as true.
        assertThat(ExpressionUtil.workOutBool(jep, "x-1")).isTrue();
        assertThat(ExpressionUtil.workOutBool(jep, "x-2")).isFalse();
        assertThat(ExpressionUtil.workOutBool(jep, "")).isTrue();
        // Variable names are the identifiers with digits dropped and split at dots: a1 gives a,
        // c.d gives c and d, while operators and the number 2 are left out.
        assertThat(ExpressionUtil.formatExpression("(a1+b)*2/c.d")).containsExactly("a", "b", "c", "d");
        // Names from several expressions are merged without repeats.
        Set<String> names = ExpressionUtil.formatExpressionList(Arrays.asList("a+b", "b*c"));
        assertThat(names).containsExactlyInAnyOrder("a", "b", "c");
    }

    @Test
    public void tokensRoundTripWithinTheirTime() throws Exception {
        // A token made for an identification, here with non-ASCII text, verifies only for that
        // same identification and salt.
        String token = TokenUtil.getToken(TokenType.ENTRY, "用户-42", TokenType.ENTRY_SALT);
        assertThat(TokenUtil.verifyToken(TokenType.ENTRY, "用户-42", token, TokenType.ENTRY_SALT)).isTrue();
        assertThat(TokenUtil.verifyToken(TokenType.ENTRY, "用户-43", token, TokenType.ENTRY_SALT)).isFalse();
        // The identification is read back from the token within a two-hour validity.
        assertThat(TokenUtil.getIdentification(TokenType.ENTRY, token, TokenUtil.VALIDTIME_2H, TokenType.ENTRY_SALT)).isEqualTo("用户-42");
        // After 5 ms a validity of 1 has passed, so verification fails and getIdentification
        // returns null.
        Thread.sleep(5);
        assertThat(TokenUtil.verifyToken(TokenType.ENTRY, "用户-42", token, 1, TokenType.ENTRY_SALT)).isFalse();
        assertThat(TokenUtil.getIdentification(TokenType.ENTRY, token, 1, TokenType.ENTRY_SALT)).isNull();
    }

    /**
     * Date this many hours after the epoch, so ranges read as plain hour numbers.
     */
    static Date t(int hour) {
        return new Date(hour * 3_600_000L);
    }

    @Test
    public void timeRangesIntersectUniteAndMerge() {
        TimeRange a = TimeRange.of(t(1), t(5));
        TimeRange b = TimeRange.of(t(3), t(8));
        TimeRange c = TimeRange.of(t(8), t(9));
        TimeRange far = TimeRange.of(t(20), t(21));
        // [1,5] and [3,8] overlap: and gives [3,5], or gives [1,8].
        assertThat(a.and(b)).isEqualToComparingFieldByField(TimeRange.of(t(3), t(5)));
        assertThat(a.or(b)).isEqualToComparingFieldByField(TimeRange.of(t(1), t(8)));
        // Disjoint ranges give null for both operations.
        assertThat(a.and(far)).isNull();
        assertThat(a.or(far)).isNull();
        // Ranges that share only hour 8 count as overlapping, while [1,5] and [8,9] do not.
        assertThat(b.isOverlap(c)).isTrue();
        assertThat(a.isOverlap(c)).isFalse();
        assertThat(a.contains(TimeRange.of(t(2), t(5)))).isTrue();
        assertThat(a.contains(b)).isFalse();
        assertThat(TimeRange.of(t(2), t(5)).in(a)).isTrue();
        // End points are inclusive: hour 5 is in [1,5].
        assertThat(a.contains(t(5))).isTrue();
        assertThat(a.contains(t(6))).isFalse();
        // mergeOf accepts an unsorted list and joins overlapping or touching ranges: [1,5], [3,8]
        // and [8,9] become [1,9], while [10,11] stays apart because 9 and 10 do not meet.
        List<TimeRange> merged = TimeRange.mergeOf(new ArrayList<>(Arrays.asList(far, c, a, b, TimeRange.of(t(10), t(11)))));
        assertThat(merged).extracting(r -> r.getStart().getTime() / 3_600_000 + "-" + r.getEnd().getTime() / 3_600_000)
                .containsExactly("1-9", "10-11", "20-21");
        // Touching ranges intersect in the zero-length range [8,8].
        assertThat(b.and(c)).isEqualToComparingFieldByField(TimeRange.of(t(8), t(8)));
        // A start after the end is rejected.
        assertThatThrownBy(() -> TimeRange.of(t(3), t(2))).isInstanceOf(IllegalArgumentException.class);
    }

    /**
     * Starts a JDK HttpServer on a free loopback port: /favicon.ico answers 404 when favicon is
     * null and otherwise returns the text ICO with favicon as its Content-Type; every other path
     * returns the given page as HTML.
     */
    static HttpServer serve(String favicon, String page) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean icon = exchange.getRequestURI().getPath().equals("/favicon.ico");
            byte[] body = (icon ? "ICO" : page).getBytes(StandardCharsets.UTF_8);
            if (icon && favicon == null) {
                // A length of -1 means no body is sent.
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", icon ? favicon : "text/html; charset=utf-8");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void iconsComeFromTheRootOrThePageHead() throws Exception {
        String plain = "<html><head><title>x</title></head><body>see http://www.example.com and http://www.example.org/</body></html>";
        // Five cases: a root favicon with an image type; no root icon but a rel=icon link; a root
        // answer typed text/html plus a shortcut icon link with a relative href; only a meta
        // itemprop image; and no icon at all.
        HttpServer[] servers = {serve("image/x-icon", plain), serve(null, "<html><head><link rel=\"icon\" href=\"/i.png\"></head></html>"),
                serve("text/html", "<html><head><link rel=\"shortcut icon\" href=\"s.ico\"></head></html>"),
                serve(null, "<html><head><meta itemprop=\"image\" content=\"/m.png\"></head></html>"), serve(null, plain)};
        try {
            String[] base = Arrays.stream(servers).map(s -> "http://127.0.0.1:" + s.getAddress().getPort()).toArray(String[]::new);
            // A root favicon served with an image type is used.
            assertThat(IconUtils.getIconUrl(base[0] + "/page")).isEqualTo(base[0] + "/favicon.ico");
            assertThat(IconUtils.getIconUrl(base[1] + "/page")).isEqualTo(base[1] + "/i.png");
            // The text/html favicon is not taken, and the relative href resolves against the
            // page's directory.
            assertThat(IconUtils.getIconUrl(base[2] + "/dir/page")).isEqualTo(base[2] + "/dir/s.ico");
            assertThat(IconUtils.getIconUrl(base[3] + "/page")).isEqualTo(base[3] + "/m.png");
            // With no icon anywhere the result is an empty string.
            assertThat(IconUtils.getIconUrl(base[4] + "/page")).isEmpty();
            // getUrls is private and reached by reflection; it collects the absolute URLs written
            // in the page text, with a trailing slash dropped.
            Method getUrls = IconUtils.class.getDeclaredMethod("getUrls", String.class);
            getUrls.setAccessible(true);
            assertThat((Set<Object>) getUrls.invoke(null, base[4] + "/page")).containsExactlyInAnyOrder("http://www.example.com", "http://www.example.org");
        } finally {
            // stop(0) closes each server without waiting for open exchanges.
            Arrays.stream(servers).forEach(s -> s.stop(0));
        }
    }

    @Test
    public void smallHelpers() {
        // Base64 text of the MD5 digest: 16 bytes give 22 characters without padding.
        assertThat(Md5Utils.base64Md5("abc")).isEqualTo("kAFQmDzST7DWlj99KOF_cg");
        assertThat(RandomStringUtil.randomAlphabetic(40)).matches("[A-Za-z]{40}");
        assertThat(RandomStringUtil.randomAlphanumeric(40)).matches("[A-Za-z0-9]{40}");
        assertThat(RandomStringUtil.randomNumeric(40)).matches("[0-9]{40}");
        // randomAscii draws only printable characters, from space to tilde.
        assertThat(RandomStringUtil.randomAscii(40)).matches("[\\x20-\\x7e]{40}");
        assertThat(RandomStringUtil.random(40, "xy")).matches("[xy]{40}");
        // A null character set still yields the requested length.
        assertThat(RandomStringUtil.random(5, null)).hasSize(5);
        assertThat(IpCheck.checkIp("192.168.1.254")).isTrue();
        // A CIDR suffix is accepted; an octet over 255, fewer than four parts or a non-digit part
        // is not.
        assertThat(IpCheck.checkIp("10.0.0.0/24")).isTrue();
        assertThat(IpCheck.checkIp("256.1.1.1")).isFalse();
        assertThat(IpCheck.checkIp("1.2.3")).isFalse();
        assertThat(IpCheck.checkIp("1.2.3.x")).isFalse();
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setRemoteAddr("10.1.1.1");
        // Without a forwarding header the remote address is used; with X-Forwarded-For the first
        // entry of the list wins.
        assertThat(IpUtil.getRealIp(request)).isEqualTo("10.1.1.1");
        request.addHeader("X-Forwarded-For", "203.0.113.9, 10.0.0.2");
        assertThat(IpUtil.getRealIp(request)).isEqualTo("203.0.113.9");
        // Package names come back in argument order, and the string form joins them with commas.
        assertThat(ClassUtil.getPackageName(String.class, List.class)).containsExactly("java.lang", "java.util");
        assertThat(ClassUtil.getPackageNameAsCommaDelimitedString(String.class, List.class)).isEqualTo("java.lang,java.util");
        // The domain check ignores case and accepts subdomains and a second top-level domain; it
        // rejects a name that only begins with the domain and ends elsewhere, and it returns false
        // for null.
        assertThat(KrDomainUtil.isbmDomain("a.b.EXAMPLECORP.com")).isTrue();
        assertThat(KrDomainUtil.isbmDomain("examplecorp.cn")).isTrue();
        assertThat(KrDomainUtil.isbmDomain("examplecorp.com.evil.org")).isFalse();
        assertThat(KrDomainUtil.isbmDomain(null)).isFalse();
    }
}
