/*
 * Reads disconf.properties once when the class loads to learn which config files disconf manages
 * and which packages it scans, then builds beans from those static values: a placeholder
 * configurer fed from the managed files, a reloadable properties factory, and the two disconf
 * manager beans. All bean methods are static and read the static fields, so the loading in the
 * static block must succeed before any of them runs.
 */
package com.bm.framework.config;

import com.baidu.disconf.client.DisconfMgrBean;
import com.baidu.disconf.client.DisconfMgrBeanSecond;
import com.baidu.disconf.client.addons.properties.ReloadablePropertiesFactoryBean;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.Resource;

@Configuration
@EnableAspectJAutoProxy(proxyTargetClass = true)
public class DisconfConfiguration {
    private static String[] disconfManagedFiles;

    /**
     * Default scan package, kept only when disconf.scan_packages is blank or absent.
     */
    private static String scanPackages = "gagexleiheoweragh";

    static {
        try {
            loadDisconf();
        }
        catch (IOException e) {
            // A read failure is rethrown unchecked, so the class fails to initialize and none of
            // its beans can be created.
            throw new RuntimeException(e);
        }
    }

    // 从 disconf.properties 读取托管的配置文件和扫描包
    private static void loadDisconf() throws IOException {
        Properties prop = new Properties();
        try (InputStream in = DisconfConfiguration.class.getClassLoader().getResourceAsStream("disconf.properties")) {
            prop.load(in);
        }
        String propFiles = prop.getProperty("disconf.managed_conf_files");
        if (StringUtils.isNotBlank(propFiles)) {
            // Splits on commas, semicolons and whitespace, e.g. "a.properties, b.properties"
            // yields two names; when the property is blank the field stays null.
            disconfManagedFiles = org.springframework.util.StringUtils.tokenizeToStringArray(propFiles, ",; \t\n");
        }

        String packages = prop.getProperty("disconf.scan_packages");
        if (StringUtils.isNotBlank(packages)) {
            scanPackages = packages;
        }
    }

    /**
     * properties 处理器
     *
     * @throws IOException
     */
    @Bean
    public static PropertySourcesPlaceholderConfigurer disconfPropertySourcesPlaceholderConfigurer()
        throws IOException {
        // Static so Spring can create this configurer, a BeanFactoryPostProcessor, before the
        // configuration instance exists; for the same reason the call to
        // reloadablePropertiesFactoryBean() below is not intercepted and builds its own separate
        // instance.
        PropertySourcesPlaceholderConfigurer p = new PropertySourcesPlaceholderConfigurer();
        p.setProperties(reloadablePropertiesFactoryBean().getObject());

        if (null != disconfManagedFiles) {
            Resource[] res = new Resource[disconfManagedFiles.length];
            DefaultResourceLoader loader = new DefaultResourceLoader();

            for (int i = 0; i < disconfManagedFiles.length; i++) {
                // DefaultResourceLoader treats a name without a URL prefix as a classpath
                // resource.
                res[i] = loader.getResource(disconfManagedFiles[i]);
            }

            p.setLocations(res);
        }

        // 忽略无法解析的占位符
        p.setIgnoreUnresolvablePlaceholders(true);
        return p;
    }

    /**
     * 动态自定义配置文件
     */
    @Bean
    public static ReloadablePropertiesFactoryBean reloadablePropertiesFactoryBean() {
        ReloadablePropertiesFactoryBean b = new ReloadablePropertiesFactoryBean();
        b.setLocations(Arrays.asList(disconfManagedFiles));
        return b;
    }

    /**
     * 第一步：disconf在进行扫描框架中的可用的配置
     */
    @Bean(destroyMethod = "destroy")
    public static DisconfMgrBean disconfMgrBean() {
        DisconfMgrBean mgr = new DisconfMgrBean();
        mgr.setScanPackage(scanPackages);
        return mgr;
    }

    /**
     * 第二步：在Disconf获取配置完毕后调用的入口
     */
    @Bean(initMethod = "init", destroyMethod = "destroy")
    public static DisconfMgrBeanSecond disconfMgrBeanSecond() {
        return new DisconfMgrBeanSecond();
    }
}
