/*
 * Binds the bm.swagger settings: document title, description and contact, and the address of the
 * import interface. It also binds a list of docket groups, each with a package, a path pattern and
 * an import token.
 */
package com.bm.framework.spring.boot.autoconfigure.swagger;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;

import springfox.documentation.service.Contact;

@Data
@ConfigurationProperties(prefix = "bm.swagger")
public class SwaggerProperties {

    private String title;

    private String desc;

    private Contact contact;

    /**
     * YApi开放导入接口地址,如 http://yapi.host/api/open/import_data
     */
    private String yapiImportUrl;

    /**
     * Starts as an empty list, so leaving the groups unconfigured yields an empty list rather than
     * null.
     */
    private List<DocketInfo> docketInfoList = new ArrayList<>();

    @Data
    public static class DocketInfo {

        private String groupName;

        private String basePackage;

        /**
         * 文档包含的路径(ant风格),为空时为全部路径
         */
        private String baseRouter;

        /**
         * 该分组对应YApi项目的token,未配置时不导入
         */
        private String token;
    }
}
