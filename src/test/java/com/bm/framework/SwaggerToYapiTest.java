/*
 * Starts the test application several times with four Swagger groups and checks what the
 * auto-configuration does with each group. It serves the group's api-docs and imports them to the
 * import URL when the group has a token and its doc changed; otherwise it logs why it skipped or
 * failed. A YApi server must listen at YAPI, and imported interfaces are read back through its
 * list API. The configuration's log lines are read from target/logs/app.log, and change detection
 * across restarts relies on md5 files in the temp directory, which are removed at the end.
 */
package com.bm.framework;

import static org.assertj.core.api.Assertions.assertThat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.app.TestApplication;
import com.bm.framework.spring.boot.autoconfigure.swagger.SwaggerToYapiAutoConfiguration;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.web.client.RestTemplate;

public class SwaggerToYapiTest {

    static final String YAPI = "http://127.0.0.1:18092";
    static final Path LOG = Paths.get("target/logs/app.log");

    /**
     * Random per run, so the md5 files named after it do not carry over from other runs.
     */
    final String appName = "yapi-test-" + UUID.randomUUID();
    /**
     * Byte length of the log file before the latest start; messages() reads only what was appended
     * after it.
     */
    long logMark;
    /**
     * Not final: the last start points it at a local server that replies with an empty body.
     */
    String importUrl = YAPI + "/api/open/import_data";

    /** Boot sets logging up anew at each start: what the configuration logged is read from the test's log file. */
    ConfigurableApplicationContext start(String... extra) throws Exception {
        // Taken before run because the configuration logs during startup.
        logMark = Files.exists(LOG) ? Files.size(LOG) : 0;
        return new SpringApplicationBuilder(TestApplication.class).properties(extra).run("--server.port=0", "--spring.application.name=" + appName,
                "--bm.swagger.yapi.enabled=true", "--bm.swagger.title=Test API", "--bm.swagger.yapi-import-url=" + importUrl,
                "--bm.swagger.docket-info-list[0].group-name=orders", "--bm.swagger.docket-info-list[0].base-package=com.bm.app.api.orders",
                "--bm.swagger.docket-info-list[0].token=orders-token",
                "--bm.swagger.docket-info-list[1].group-name=users", "--bm.swagger.docket-info-list[1].base-package=com.bm.app.api.users",
                "--bm.swagger.docket-info-list[1].base-router=/users/**", "--bm.swagger.docket-info-list[1].token=users-token",
                "--bm.swagger.docket-info-list[2].group-name=untokened", "--bm.swagger.docket-info-list[2].base-package=com.bm.app.api",
                "--bm.swagger.docket-info-list[3].group-name=refused", "--bm.swagger.docket-info-list[3].base-package=com.bm.app.api.users",
                "--bm.swagger.docket-info-list[3].token=unknown-token");
    }

    List<String> messages() throws Exception {
        String prefix = "|" + SwaggerToYapiAutoConfiguration.class.getName() + "|";
        byte[] all = Files.readAllBytes(LOG);
        // Keeps lines containing |<configuration class name>| and returns the text after that
        // marker, which is the logged message.
        return Arrays.stream(new String(all, (int) logMark, (int) (all.length - logMark), StandardCharsets.UTF_8).split("\n"))
                .filter(l -> l.contains(prefix)).map(l -> l.substring(l.indexOf(prefix) + prefix.length())).collect(Collectors.toList());
    }

    static List<String> held(String token) {
        // Interfaces the server holds for a project token, as "METHOD path" strings taken from
        // data.list.
        JSONObject list = JSON.parseObject(new RestTemplate().getForObject(YAPI + "/api/interface/list?token=" + token, String.class));
        return list.getJSONObject("data").getJSONArray("list").stream().map(o -> ((JSONObject) o).getString("method") + " " + ((JSONObject) o).getString("path"))
                .collect(Collectors.toList());
    }

    @Test
    public void groupsAreDocumentedAndImportedWhenChanged() throws Exception {
        try {
            try (ConfigurableApplicationContext app = start()) {
                String port = app.getEnvironment().getProperty("local.server.port");
                HttpHeaders headers = new HttpHeaders();
                headers.set("Referer", WebJobsTest.REFERER);
                String users = new RestTemplate().exchange("http://127.0.0.1:" + port + "/v2/api-docs?group=users", HttpMethod.GET,
                        new HttpEntity<>(headers), String.class).getBody();
                // The users group keeps only /users, and GET /accounts is not among the imported
                // users interfaces.
                assertThat(JSON.parseObject(users).getJSONObject("paths").keySet()).containsExactly("/users");
                String orders = new RestTemplate().exchange("http://127.0.0.1:" + port + "/v2/api-docs?group=orders", HttpMethod.GET,
                        new HttpEntity<>(headers), String.class).getBody();
                assertThat(JSON.parseObject(orders).getJSONObject("paths").keySet()).containsExactlyInAnyOrder("/orders", "/orders/{id}");
                assertThat(held("orders-token")).contains("GET /orders/{id}", "POST /orders");
                assertThat(held("users-token")).contains("GET /users").doesNotContain("GET /accounts");
                // The refused group logs failure even though the HTTP status is 200, so success is
                // judged by more than the status.
                assertThat(messages()).contains("[YAPI] swagger group untokened ignored import to yapi, no token found",
                        "[YAPI] import swagger doc [orders] to " + YAPI + "/api/open/import_data success",
                        "[YAPI] import swagger doc [refused] to " + YAPI + "/api/open/import_data failure, code:200");
            }
            // Second start with unchanged docs: both groups are skipped by comparing against the
            // md5 files written by the first start.
            try (ConfigurableApplicationContext app = start()) {
                assertThat(messages()).contains("[YAPI] swagger group orders ignored import to yapi, doc is not changed",
                        "[YAPI] swagger group users ignored import to yapi, doc is not changed");
            }
            // test.refunds=true adds POST /orders/refunds, so only orders changes and is imported
            // again while users is still skipped.
            try (ConfigurableApplicationContext app = start("test.refunds=true")) {
                assertThat(messages()).contains("[YAPI] import swagger doc [orders] to " + YAPI + "/api/open/import_data success",
                        "[YAPI] swagger group users ignored import to yapi, doc is not changed");
                assertThat(held("orders-token")).contains("POST /orders/refunds");
            }
            // Local server on a free port answering 200 with no body (length -1); the import must
            // count this as a failure.
            HttpServer emptyReply = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            emptyReply.createContext("/", exchange -> {
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            emptyReply.start();
            importUrl = "http://127.0.0.1:" + emptyReply.getAddress().getPort() + "/import";
            try (ConfigurableApplicationContext app = start()) {
                assertThat(messages()).contains("[YAPI] import swagger doc [orders] to " + importUrl + " failure, code:200");
            } finally {
                emptyReply.stop(0);
            }
        } finally {
            // Deletes the digests of the three groups that have tokens.
            for (String group : new String[] {"orders", "users", "refused"}) {
                new File(System.getProperty("java.io.tmpdir"), appName + "." + group + ".yapi.md5").delete();
            }
        }
    }
}
