/*
 * Issues GET requests through one shared, default-built RestTemplate, mapping the body to the
 * requested type.
 */
package com.bm.framework.util.httpclient;

import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public abstract class RestTemplateUtils {

    private static final RestTemplate REST_TEMPLATE = new RestTemplate();

    public static <T> ResponseEntity<T> get(String url, Class<T> responseType) {
        return REST_TEMPLATE.getForEntity(url, responseType);
    }
}
