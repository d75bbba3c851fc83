/*
 * Publishes each configured Swagger group's API description to a YApi import endpoint once the
 * application is ready. The constructor turns every entry of the SwaggerProperties docket list
 * into a registered Docket bean, configured with group name, base package, path pattern and shared
 * API info. When ApplicationReadyEvent fires, each group's document is rendered from the springfox
 * DocumentationCache and hashed. That hash is compared with one kept in a file under the JVM temp
 * directory, and the document is posted only when the two differ. Groups without a token or
 * without a document are skipped with a warning.
 */
package com.bm.framework.spring.boot.autoconfigure.swagger;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.bm.framework.util.httpclient.HttpClientUtil2;
import com.bm.framework.util.httpclient.Response;

import io.swagger.models.Swagger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.beans.factory.config.ConstructorArgumentValues;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.hateoas.mvc.ControllerLinkBuilder;
import org.springframework.http.MediaType;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Documentation;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.DocumentationCache;
import springfox.documentation.spring.web.json.Json;
import springfox.documentation.spring.web.json.JsonSerializer;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;
import springfox.documentation.swagger2.mappers.ServiceModelToSwagger2Mapper;
import springfox.documentation.swagger2.web.Swagger2Controller;

/**
 * Active only when springfox's Docket is on the classpath and bm.swagger.yapi.enabled is present
 * and not false.
 */
@Configuration
@ConditionalOnClass({Docket.class})
@EnableConfigurationProperties({SwaggerProperties.class})
@ConditionalOnProperty(prefix = "bm.swagger.yapi", name = "enabled", havingValue = "", matchIfMissing = false)
@EnableSwagger2
public class SwaggerToYapiAutoConfiguration implements ApplicationListener<ApplicationReadyEvent> {

    private static final Logger LOG = LoggerFactory.getLogger(SwaggerToYapiAutoConfiguration.class);

    private SwaggerProperties swaggerProperties;

    private DocumentationCache documentationCache;

    private ServiceModelToSwagger2Mapper mapper;

    // Field-injected, so it is still null while the constructor runs and is only used later from
    // getSwaggerDoc.
    @Autowired
    private JsonSerializer jsonSerializer;

    // Falls back to the marker DEFAULT when the property is unset; hostName() reads that marker as
    // a request to derive the host from the controller link.
    @Value("${springfox.documentation.swagger.v2.host:DEFAULT}")
    private String hostNameOverride;


    public SwaggerToYapiAutoConfiguration(ApplicationContext applicationContext, SwaggerProperties swaggerProperties, DocumentationCache documentationCache,
                                          ServiceModelToSwagger2Mapper mapper) {
        this.documentationCache = documentationCache;
        this.mapper = mapper;
        this.swaggerProperties = swaggerProperties;
        DefaultListableBeanFactory beanFactory = (DefaultListableBeanFactory) applicationContext.getAutowireCapableBeanFactory();

        swaggerProperties.getDocketInfoList().forEach(info -> {
            String path = info.getBaseRouter();
            if (StringUtils.isBlank(info.getBaseRouter())) {
                path = "/**";
            }

            GenericBeanDefinition beanDefinition = new GenericBeanDefinition();
            beanDefinition.setBeanClass(Docket.class);

            // 配置构造函数的参数
            ConstructorArgumentValues constructorArgumentValues = new ConstructorArgumentValues();
            constructorArgumentValues.addIndexedArgumentValue(0, DocumentationType.SWAGGER_2);
            beanDefinition.setConstructorArgumentValues(constructorArgumentValues);

            // 将 Bean 定义注册到容器中
            beanFactory.registerBeanDefinition(info.getClass().getName() + "-" + info.getGroupName(), beanDefinition);

            // The bean name is the info object's class name, a dash and the group name, so two
            // entries with the same group name share one name. getBean right after registration
            // creates the Docket with SWAGGER_2 as its only constructor argument.
            Docket docket = (Docket) applicationContext.getBean(info.getClass().getName() + "-" + info.getGroupName());
            // Only handlers under basePackage whose path matches the ant pattern are documented,
            // and every Docket gets the shared consumes set.
            docket.groupName(info.getGroupName())
                    .apiInfo(apiInfo())
                    .select()
                    .apis(RequestHandlerSelectors.basePackage(info.getBasePackage()))
                    .paths(PathSelectors.ant(path))
                    .build()
                    .consumes(consumes);
        });

    }

    // Every group shares this info: title, description and contact come from SwaggerProperties,
    // and the version is fixed at 1.0.
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder()
                .title(swaggerProperties.getTitle())
                .description(swaggerProperties.getDesc())
                .termsOfServiceUrl("http://terms.example/")
                .contact(swaggerProperties.getContact())
                .version("1.0")
                .build();
    }

    // Renders one group as Swagger 2 JSON. A null group name is read as default, and a group
    // missing from the cache yields null, which the event handler treats like an empty document.
    private String getSwaggerDoc(String groupName) {
        groupName = Optional.ofNullable(groupName).orElse("default");
        Documentation documentation = documentationCache.documentationByGroup(groupName);
        if (documentation == null) {
            return null;
        }
        Swagger swagger = mapper.mapDocumentation(documentation);
        swagger.host(hostName());
        Json json = jsonSerializer.toJson(swagger);

        return json.value();
    }

    // Uses the configured override verbatim. Otherwise it takes host and port from the link built
    // for Swagger2Controller and appends the port only when the URI has one (getPort returns -1
    // otherwise). For example, host h with port 8080 gives h:8080, and without a port just h.
    private String hostName() {
        if ("DEFAULT".equals(hostNameOverride)) {
            URI uri = ControllerLinkBuilder.linkTo(Swagger2Controller.class).toUri();
            String host = uri.getHost();
            int port = uri.getPort();
            if (port > -1) {
                return String.format("%s:%d", host, port);
            }
            return host;
        }
        return hostNameOverride;
    }

    @Override
    public void onApplicationEvent(ApplicationReadyEvent event) {
        ConfigurableApplicationContext ctx = event.getApplicationContext();
        // With no groups configured there is nothing to upload, so a single warning replaces the
        // loop.
        if (swaggerProperties.getDocketInfoList().isEmpty()) {
            LOG.warn("[YAPI] yapi auto import enabled, but no swagger group configed");
            return;
        }
        swaggerProperties.getDocketInfoList().forEach(info -> {
            // Only a null token skips the group; an empty token is still passed on to the upload.
            if (null == info.getToken()) {
                LOG.warn("[YAPI] swagger group {} ignored import to yapi, no token found",
                        info.getGroupName());
                return;
            }
            String doc = getSwaggerDoc(info.getGroupName());
            if (StringUtils.isEmpty(doc)) {
                LOG.warn("[YAPI] swagger group {} ignored import to yapi, doc is empty",
                        info.getGroupName());
                return;
            }
            // hasChanged stores the new hash itself, before sendDocToYapi runs.
            boolean changed = hasChanged(ctx, info.getGroupName(), doc);
            if (!changed) {
                LOG.info("[YAPI] swagger group {} ignored import to yapi, doc is not changed",
                        info.getGroupName());
                return;
            }
            sendDocToYapi(info.getToken(), info.getGroupName(), doc);
        });
    }

    // Static, so it is filled before any constructor reads it; every Docket receives this same
    // set, holding only the form-urlencoded media type.
    public static final HashSet<String> consumes = new HashSet<String>() {
        {
            add(MediaType.APPLICATION_FORM_URLENCODED_VALUE);
        }
    };

    private void sendDocToYapi(String yapiToken, String groupName, String doc) {
        // The target URL comes from SwaggerProperties; the form carries type swagger, merge mode
        // good, the JSON document and the group's token.
        String url = swaggerProperties.getYapiImportUrl();

        Map<String, String> data = new HashMap<>(6);
        data.put("type", "swagger");
        data.put("merge", "good");
        data.put("json", doc);
        data.put("token", yapiToken);


        // The timeout is 90 seconds expressed in milliseconds, 90000, cast to int.
        Response rs = HttpClientUtil2.post(url, data, null, (int) TimeUnit.SECONDS.toMillis(90), true);

        // Success needs both an HTTP success and errcode 0 in the JSON body. Anything else, an
        // empty or non-JSON body too, is logged with the HTTP status.
        if (rs.isSuccess() && JSON.isValidObject(rs.getEntity()) && JSONObject.parseObject(rs.getEntity()).getIntValue("errcode") == 0) {
            LOG.info("[YAPI] import swagger doc [{}] to {} success", groupName, url);

            return;
        }
        LOG.error("[YAPI] import swagger doc [{}] to {} failure, code:{}", groupName, url, rs.getStatus());


    }

    // Change detection is keyed per application and group. With spring.application.name app and
    // group g, the hash lives in app.g.yapi.md5 under java.io.tmpdir, and an unset name becomes
    // the text null. The hash is DigestUtils.md2Hex of the document. A missing or unreadable file
    // counts as changed, and a changed hash is written at once.
    private boolean hasChanged(ConfigurableApplicationContext ctx, String groupName, String doc) {
        String appName = ctx.getEnvironment().getProperty("spring.application.name");
        String fileName = appName + "." + groupName + ".yapi.md5";
        String oldMd5 = readMd5(fileName);
        String md5 = DigestUtils.md2Hex(doc);
        if (md5.equals(oldMd5)) {
            return false;
        } else {
            writeMd5(fileName, md5);
            return true;
        }
    }

    // Overwrites the file with the hex hash; a failed write is only logged, so the next start sees
    // the document as changed again.
    private void writeMd5(String fileName, String md5) {
        File f = new File(SystemUtils.JAVA_IO_TMPDIR, fileName);
        try (BufferedWriter wd = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f), StandardCharsets.UTF_8))) {
            wd.write(md5);
            wd.flush();
        } catch (Exception e) {
            LOG.error("[YAPI] write yapi md5 error", e);
        }
    }

    // Returns the first line of the file, or null when it does not exist or cannot be read.
    private String readMd5(String fileName) {
        File f = new File(SystemUtils.JAVA_IO_TMPDIR, fileName);
        if (!f.exists()) {
            return null;
        }
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8))) {
            return rd.readLine();
        } catch (Exception e) {
            LOG.error("[YAPI] read yapi md5 error", e);
        }
        return null;
    }
}
