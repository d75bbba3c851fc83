package com.bm.framework.spring.boot.autoconfigure.interceptor;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * bm.mvc.<name>.enable switches each web job; the switches are read by the auto-configuration's conditions.
 */
@ConfigurationProperties(prefix = "bm.mvc")
public class WebMVCProperties {
}
